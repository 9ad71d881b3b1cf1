/*
 * JAXB-bound output target. Folder, file name and link default to empty strings, and each of the
 * five file-type flags defaults to false.
 */
package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Target {
	public String folder = "";				// Target folder
	public String filename = "";				// File name
	public String link = "";					// Link name
	public boolean ddlfile  = false;
	public boolean dmlfile  = false;
	public boolean csvfile  = false;
	public boolean binfile  = false;
	public boolean txtfile  = false;
}
