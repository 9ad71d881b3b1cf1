/*
 * JAXB-bound output settings. json defaults to true, and the constructor creates a default Target.
 */
package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Out {
	public boolean json = true;
	public Target target;

	public Out(){
		target = new Target();
	}
}
