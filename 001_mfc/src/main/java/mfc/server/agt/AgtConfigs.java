/*
 * Holds one process-wide agent configuration and a mode string in static fields that every caller
 * shares. setConfig merges an incoming configuration into the stored one and recomputes the mode
 * tag from two things: whether a web service URL is present, and whether the password equals a
 * marker value. getMode loads the mode from the text resource bundle on first use. toJsonString
 * renders the stored configuration as a JSON fragment, and the null checks report whether a
 * configuration carries any field at all.
 */
package mfc.server.agt;

import java.util.ResourceBundle;

import mfc.json.AgtConfig;
import mfc.utils.ZiZiUtils;

public class AgtConfigs {
	private static ResourceBundle res = ResourceBundle.getBundle("resources.mfc.mfc-text");
    /**
     * Created lazily by setConfig or toJsonString; until one of them runs it stays null, and
     * getConfig returns null.
     */
    private static AgtConfig config = null;
    /**
     * Cached mode text; null means it is read from the bundle's MODE key on the next getMode call.
     */
    private static String mode = null;
    
    public static AgtConfig getConfig() {
    	return config;
    }

    /**
     * Copies only the non-null fields of cfg, so a field once set cannot be cleared back to null
     * this way. The exception is webservice_url, which becomes null when given as blank text. cfg
     * must not be null.
     */
    public static void setConfig(AgtConfig cfg) {
    	if (config==null) config = new AgtConfig();
    	if (cfg.webservice_url != null) config.webservice_url = cfg.webservice_url;
    	if (cfg.ondemand_host != null) config.ondemand_host = cfg.ondemand_host;
    	if (cfg.ondemand_port != null) config.ondemand_port = cfg.ondemand_port;
    	if (cfg.ondemand_ftpport != null) config.ondemand_ftpport = cfg.ondemand_ftpport;
    	if (cfg.tsouser != null) config.tsouser = cfg.tsouser;
    	if (cfg.tsopass != null) config.tsopass = cfg.tsopass;
    	if (cfg.db2ssid != null) config.db2ssid = cfg.db2ssid;
    	if (cfg.db2runlib != null) config.db2runlib = cfg.db2runlib;
    	if (cfg.db2prog != null) config.db2prog = cfg.db2prog;
    	if (cfg.db2plan != null) config.db2plan = cfg.db2plan;
    	if (cfg.imsid != null) config.imsid = cfg.imsid;
    	if (cfg.imspsb != null) config.imspsb = cfg.imspsb;
    	if (cfg.imsloadlib != null) config.imsloadlib = cfg.imsloadlib;
    	if (cfg.imspsblib != null) config.imspsblib = cfg.imspsblib;
    	if (cfg.imsdbdlib != null) config.imsdbdlib = cfg.imsdbdlib;
    	if (cfg.jcljobcard != null) config.jcljobcard = cfg.jcljobcard;
    	if (cfg.copybooklibs != null) config.copybooklibs = cfg.copybooklibs;
    	
    	// A blank URL counts as absent, so the IA branch below runs instead of the RTA branch.
    	if (config.webservice_url != null && config.webservice_url.trim().equals("")) config.webservice_url = null;
    	// Strips all four mode tags from the current mode and appends exactly one: an RTA tag when
    	// a URL is set, an IA tag otherwise, and the MFC variant when the password equals the
    	// marker, which is then replaced by a placeholder. Example: mode "X<MFC_IA>" with a URL
    	// and an ordinary password becomes "X<ONPREM_RTA>".
    	if (config.webservice_url != null) {
        	if ("<MFCPW>".equals(config.tsopass)) {
        		config.tsopass = "CHANGE_ME"; 
        		mode = getMode().replace("<ONPREM_RTA>","").replace("<MFC_RTA>","").replace("<ONPREM_IA>","").replace("<MFC_IA>","") + "<MFC_RTA>";
        	}
    		else mode = getMode().replace("<ONPREM_RTA>","").replace("<MFC_RTA>","").replace("<ONPREM_IA>","").replace("<MFC_IA>","") + "<ONPREM_RTA>";
    	}
    	else {
        	if ("<MFCPW>".equals(config.tsopass)) {
        		config.tsopass = "CHANGE_ME"; 
        		mode = getMode().replace("<ONPREM_RTA>","").replace("<MFC_RTA>","").replace("<ONPREM_IA>","").replace("<MFC_IA>","") + "<MFC_IA>";
        	}
        	else mode = getMode().replace("<ONPREM_RTA>","").replace("<MFC_RTA>","").replace("<ONPREM_IA>","").replace("<MFC_IA>","") + "<ONPREM_IA>";
    	}
     }

    public static String getMode() {
    	if (mode == null) mode = res.getString("MODE");
    	return mode;
    }	        
    public static String getMfcsboxfolder() {return "/cust/sampleco/home/webapps/rta1/uploads/";}
    public static String getMfcsboxlink() {return "https://uploads.example/rta1/uploads/";}
	public static String getMFCSCRN1() {return "MFC.CDC";}
	public static String getMFCSCRN2() {return "MFC.APPS.EXEC";}
	public static String getMFCSCRN3() {return "'HEIRLOOM.";}
	
	
    
	/**
	 * Builds the text by concatenation, writing null for absent fields and a fixed masked text for
	 * any non-null password. The result starts at the "config" key, so the enclosing object braces
	 * are left to the caller.
	 */
	public static String toJsonString() {
    	if (config==null) config = new AgtConfig();
		
		return "\"config\": {\"webservice_url\":" + (config.webservice_url != null ? "\"" + config.webservice_url + "\"," : "null,")
				+ "\"ondemand_host\":" + (config.ondemand_host != null ? "\"" + config.ondemand_host + "\"," : "null,")
				+ "\"ondemand_port\":" + (config.ondemand_port != null ? "\"" + config.ondemand_port + "\"," : "null,")
				+ "\"ondemand_ftpport\":" + (config.ondemand_ftpport != null ? "\"" + config.ondemand_ftpport + "\"," : "null,")
				+ "\"tsouser\":" + (config.tsouser != null ? "\"" + config.tsouser + "\"," : "null,")
				+ "\"tsopass\":" + (config.tsopass != null ? "\"" + "*MASKED*" + "\"," : "null,")
				+ "\"db2ssid\":" + (config.db2ssid != null ? "\"" + config.db2ssid + "\"," : "null,")
				+ "\"db2runlib\":" + (config.db2runlib != null ? "\"" + config.db2runlib + "\"," : "null,")
				+ "\"db2prog\":" + (config.db2prog != null ? "\"" + config.db2prog + "\"," : "null,")
				+ "\"db2plan\":" + (config.db2plan != null ? "\"" + config.db2plan + "\"," : "null,")
				+ "\"imsid\":" + (config.imsid != null ? "\"" + config.imsid + "\"," : "null,")
				+ "\"imspsb\":" + (config.imspsb != null ? "\"" + config.imspsb + "\"," : "null,")
				+ "\"imsloadlib\":" + (config.imsloadlib != null ? "\"" + config.imsloadlib + "\"," : "null,")
				+ "\"imspsblib\":" + (config.imspsblib != null ? "\"" + config.imspsblib + "\"," : "null,")
				+ "\"imsdbdlib\":" + (config.imsdbdlib != null ? "\"" + config.imsdbdlib + "\"," : "null,")
				+ "\"jcljobcard\":"+ (config.jcljobcard != null ? "\"" + config.jcljobcard + "\"," : "null,")
				+ "\"copybooklibs\":" + (config.copybooklibs != null ? "[" + ZiZiUtils.getStringValue("\",\"", config.copybooklibs).substring(2) + "\"]" : "null")
				+ "}";
	}

	/**
	 * True before any setConfig or toJsonString call, because the shared config is still null
	 * then.
	 */
	public static boolean isInstObjNull() {
		return isReqObjNull(config);		
	}
	
	/**
	 * True for a null reference or when every field is null; any single non-null field, even an
	 * empty string, makes it false.
	 */
	public static boolean isReqObjNull(AgtConfig cfg) {
		if (cfg==null) return true;    	
		if (cfg.webservice_url == null &&
    			cfg.ondemand_host == null && cfg.ondemand_port == null && cfg.ondemand_ftpport == null &&
    			cfg.tsouser == null && cfg.tsopass == null && cfg.db2ssid == null && 
    			cfg.db2runlib == null && cfg.db2prog == null && cfg.db2plan == null &&
    			cfg.imsid == null && cfg.imspsb == null && cfg.imsloadlib == null &&
    			cfg.imspsblib == null && cfg.imsdbdlib == null &&
    			cfg.jcljobcard == null && cfg.copybooklibs == null) {
			return true;
    	}
		
		return false;		
	}
	
	
}
