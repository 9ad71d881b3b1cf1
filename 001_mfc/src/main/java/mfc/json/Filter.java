package mfc.json;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Filter {
    public String prefix;			// Prefix name
    public Sql sql;					// SQL request
    public int recordcount;			// Database call limit
    public String recordkey;		// VSAM record key value to begin with
    public String recordrba;		// VSAM record relative byte address to begin with
    public String recordkeyformat;	// VSAM record key format (AB00CD22FF)
    public String[] ssa;

    public Filter(){
        sql = new Sql();
        recordcount=9999;
    }
}
