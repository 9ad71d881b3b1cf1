package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VsamRequest {
    public String cmd;			// cmd(CALL, STATUS, CLOSE)
    public int session;			// sessionnum (OPEN, CALL)
    public String dsn;			// dsname (OPEN)
    public String ddname;		// (OPEN)
    public String mode;
    public String qname;		// component (OPEN)
    public String rname;		// (OPEN)
    public String scope;
    public String key;			// (CALL)
    public String rba;			// (CALL)
    public int count;			// (CALL)
    public String keyfmt;		// (CALL)
    public String recfmt;		// (CALL)
    public String lock;			// (CALL)
    public String share;
    public String copyb;		// (CALL)
    public String datatype;		// (RESP=obj_json)
    public String locopt;		// (CALL)
    public String record;		// (CALL)
    public String verify;
    public Integer fh;				// fileh (STATUS, CLOSE)
}
