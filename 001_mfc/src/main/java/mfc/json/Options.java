/*
 * JAXB-bound request options. rowcountcall starts at 0 and args starts at "args" unless the JSON
 * sets them.
 */
package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Options {
	public int rowcountcall = 0;
	public String args = "args";
	public int spacealloc1;
	public int spacealloc2;
	public String storageclass;
	public String unit;
	public String[] jcljobcard;

}
