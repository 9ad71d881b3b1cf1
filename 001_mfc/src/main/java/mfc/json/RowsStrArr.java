/*
 * JAXB-bound rows, held as a two-dimensional String array.
 */
package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RowsStrArr {
    public String[][] row;
}
