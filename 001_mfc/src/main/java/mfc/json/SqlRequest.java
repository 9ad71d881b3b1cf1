package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SqlRequest {
    public String sql;				// Full SQL request
    public int session;				// Session number
    public String ssid;				// Override ssid
    public String maxlines;			// Max lines (per call)
    public String rowtype;			// = "object"
    public int logoff = 0;

	public SqlRequest(){
		maxlines = "100";
		rowtype = "";
		logoff = 0;
	}
}
