package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

/** request used for TSO cmd **/
@XmlRootElement
public class TsoRequest{
	public int cmdversion = 1;
	public String cmd;
	public int session;
	public String[] parameters;
}
