/*
 * JAXB-bound body for the IMS cmd service, holding the command, session, file handle, IMS id, PSB,
 * PCB, record, count, copybook, data type, record format and segment search arguments.
 */
package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ImsRequest {
    public String cmd;
    public int session;
    /**
     * Boxed so that an absent handle stays null, whereas the int fields default to 0.
     */
    public Integer fh;
    public String imsid;
    public String psb;
    public String pcb;
    public String record;
    public int count;
    public String copyb;
    public String datatype;
    public String recfmt;
    /**
     * Array form of the search arguments, alongside the fifteen numbered single fields below.
     */
    public String[] ssa;
    public String ssa1;
    public String ssa2;
    public String ssa3;
    public String ssa4;
    public String ssa5;
    public String ssa6;
    public String ssa7;
    public String ssa8;
    public String ssa9;
    public String ssa10;
    public String ssa11;
    public String ssa12;
    public String ssa13;
    public String ssa14;
    public String ssa15;

}
