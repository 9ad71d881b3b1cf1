/*
 * JAXB-bound read or list request. The Db2, file and IMS services take it as their body, and a
 * Pipe holds an array of them. It names the source, input type, subsystem and IMS details, and
 * nests filter, format, output and option sections.
 */
package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

/** main datadirect request **/
@XmlRootElement
public class ZdataRequest {
    public String source = "";						// Source
    public String in;								// Inputs: type=IMS|DB2|MVS|PC
    public String ssid;								// Subsystem
    public String imsid;									// (IMS)
    public String psb;
    public String psbsource;
    public String dbdsource;
    public Filter filter;
    public Format format;
    public Out out;
    public Options options;


    /**
     * Creates all four nested sections so that any the JSON omits keep their defaults, for example
     * Filter's recordcount of 9999.
     */
    public ZdataRequest(){
        filter = new Filter();
        format = new Format();
        out = new Out();
        options = new Options();
    }


}
