/*
 * JAXB-bound body for the file cmd service, holding the command, session number, dsn, likedsn and
 * data lines.
 */
package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FileRequest {
    public String cmd;
    public int session;
    public String dsn;
    public String likedsn;
    public String[] data;
    
}
