package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Response {
	public int rc;
	public String[] message;
	public String agentVersion;		// Agent version in response to config
	public String respobj;			// Object returned - such as a TABLE or file
	public SqlResp sqlresp;			// Embed SQL response


}
