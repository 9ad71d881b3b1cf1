package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SqlResp {
	public String sql;
	public ResultSet[] resultset;
	public String[] message;
	public int firstrow;			// From
	public int lastrow;			// To
	public boolean more;		// More data is available
	public int sqlcode;

}
