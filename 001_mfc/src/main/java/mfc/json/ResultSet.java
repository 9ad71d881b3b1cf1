/*
 * JAXB-bound result set that pairs column descriptions with row objects.
 */
package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ResultSet {
	public Column[] column;
	public Row[] row;
}
