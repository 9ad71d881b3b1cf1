package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

/** request used for pipe **/
@XmlRootElement
public class Pipe {
	public ZdataRequest[] requests;
}
