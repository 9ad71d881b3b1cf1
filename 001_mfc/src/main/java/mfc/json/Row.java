/*
 * JAXB-bound row with creator, name and type, plus column and row counts.
 */
package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Row {
	public String CREATOR;
    public String NAME;
    public String TYPE;
    public int COLCOUNT;
    public int ROWCOUNT;
}
