package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

/** used for simple TSO cmd response **/
@XmlRootElement
public class CmdResp {
	public String[] data;
}
