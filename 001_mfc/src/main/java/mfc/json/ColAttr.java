/*
 * JAXB-bound attributes for one column: its title, xmllength and record format, as listed in
 * Format.columnattrs.
 */
package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ColAttr {
    public String title;		// Name of column
    public String xmllength;
    public String recordformat;
}
