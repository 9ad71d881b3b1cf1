/*
 * JAXB-bound SDSF request holding a command, row action, session number and parameters.
 */
package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SdsfRequest {
    public String cmd;
    public String rowaction;
    public int session;
    public String[] parameters;
}
