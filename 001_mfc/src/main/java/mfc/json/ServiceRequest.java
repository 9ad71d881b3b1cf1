/*
 * JAXB-bound request body that carries only a session number.
 */
package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

/** example request **/
@XmlRootElement
public class ServiceRequest{
	public int session;
}
