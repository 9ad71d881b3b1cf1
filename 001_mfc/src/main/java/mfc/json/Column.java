/*
 * JAXB-bound description of one result column: its title, type name, nullability, length and
 * CCSID.
 */
package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Column {
	public String title;
	public String type;			// [A-Z]+
	public boolean nullable;
	public int length;
	public int ccsid;
}
