package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AgtConfig {

    public String webservice_url;			// MFC web service URL
    public String ondemand_host;			// Dataworks host name
    public String ondemand_port;			// Dataworks port
    public String ondemand_ftpport;			// Dataworks ftp port
    public String tsouser;					// TSO user
    public String tsopass;					// TSO pass
    public String db2ssid;					// Db2 subsystem id
    public String db2runlib;				// Db2 run library (DSNLOAD)
    public String db2prog;					// Db2 run program to connect
    public String db2plan;					// Db2 plan
    public String imsid;					// IMS root, sub system id
    public String imspsb;					// IMS default PSB

    public String jcljobcard;

    public String[] copybooklibs;			// Copybook libraries
    public String imsloadlib;				// IMS Load library
    public String imspsblib;				// IMS .psb directory
    public String imsdbdlib;				// IMS db directory


}
