/*
 * Sends each mainframe data request as a JSON POST to the configured web service URL with the
 * service name appended. It returns the response body text, or a small JSON error when the status
 * is not 200 or the call throws. newInst fetches the instance from Spring, and iHostWsAgt must run
 * before any request because runWS reads config, tokenId and wsClient. Every request passes
 * through activityCheck and runWS, which share lastTimems and tokenId: the token starts as the
 * password, may be replaced from a response header, and is reset to the password after idle time.
 * imsRead chains four IMS calls over one session.
 */
package mfc.server.agt;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.util.Base64;
import java.util.Date;

import javax.ws.rs.core.MultivaluedMap;

import mfc.json.AgtConfig;
import mfc.json.FileRequest;
import mfc.json.ImsRequest;
import mfc.json.Pipe;
import mfc.json.SdsfRequest;
import mfc.json.ServiceRequest;
import mfc.json.SqlRequest;
import mfc.json.TsoRequest;
import mfc.json.VsamRequest;
import mfc.json.ZdataRequest;
import mfc.server.util.SpringUtil;
import mfc.utils.ZiZiUtils;

public class HostWsAgt extends MfcAgt {
	/**
	 * Bean name looked up through SpringUtil in newInst.
	 */
	private static String SESSION_NAME = "hostWsAgt";
	private static HostWsAgt hostwsagt = null;

    private static final String OBJSTA_JSONTAG = "{";
    private static final String OBJSTASP_JSONTAG = "{ ";
    private static final String OBJEND_JSONTAG = "}";
    private static final String OBJENDSP_JSONTAG = " }";
    private static final String ARRSTA_JSONTAG = "[";
    private static final String ARRSTASP_JSONTAG = "[ ";
    private static final String ARREND_JSONTAG = "]";
    private static final String ARRENDSP_JSONTAG = " ]";
    private static final String QUOTE_JSONTAG = "\"";
    private static final String COLON_JSONTAG = ":";
    private static final String COLONSP_JSONTAG = " : ";
    private static final String COMMA_JSONTAG = ",";
    private static final String COMMASP_JSONTAG = ", ";
    private static final String SPC = " ";
    private static final String CMDRESP_JSONLABEL = "\"cmdresp\"";
    private static final String SQLRESP_JSONLABEL = "\"sqlresp\"";
    private static final String VSAMRESP_JSONLABEL = "\"vsamresp\"";
    private static final String IMSRESP_JSONLABEL = "\"imsresp\"";
    private static final String MESSAGE_JSONLABEL = "\"message\"";
    private static final String RC_JSONLABEL = "\"rc\"";
    private static final String RESPOBJ_JSONLABEL = "\"respobj\"";
    private static final String OK200_RESP_STUB = " " + RC_JSONLABEL + COLONSP_JSONTAG + "200" + COMMASP_JSONTAG;
    /**
     * Fixed body that runWS returns whenever any exception is thrown inside its try block,
     * including one caused by a null user or token.
     */
    private static final String EXCEPTION_RESP_JSON = "{ \"rc\" : 500, \"message\" : [ \"RunTime Adaptor exception.\" ] }";
    /**
     * Prefix of the message that runWS returns for a non-200 status, followed by the status
     * number.
     */
    private static final String ERROR_MSG_STUB = "RunTime Adaptor http response status code: ";

	
	private Client wsClient;
	/**
	 * Time of the latest request in milliseconds; activityCheck compares against it, and a value
	 * of zero forces the token reset.
	 */
	private long lastTimems;
	private AgtConfig config;
	/**
	 * Credential sent after the user name in the Basic header; it starts as the password and runWS
	 * may replace it from a response header.
	 */
	private String tokenId;
	
    /**
     * Each call reconfigures the bean returned by Spring and stores it in hostwsagt before
     * returning it.
     */
    public static HostWsAgt newInst(AgtConfig config) {

    	hostwsagt = (HostWsAgt) SpringUtil.getBean(SESSION_NAME);    	
    	hostwsagt.iHostWsAgt(config);
    	hostwsagt.initAgt();
    	return hostwsagt;
    }
   
	/**
	 * Supplies a default job card only when neither the old nor the new config has one; the given
	 * config object is kept and may be modified. Setting lastTimems to now stops the first
	 * activityCheck from resetting the token.
	 */
	public 
	void iHostWsAgt(AgtConfig config) {
    	if ((this.config==null || this.config.jcljobcard==null) && config.jcljobcard==null) config.jcljobcard = "JOB ,,NOTIFY=&SYSUID";
		this.config = config;
    	tokenId = config.tsopass;
		lastTimems = new Date().getTime();
		wsClient = Client.create();
	}

	public 
	void initAgt() {
	}

	
	/**
	 * Merges into the shared AgtConfigs and then works on that merged object. Zeroing lastTimems
	 * makes activityCheck reload tokenId from the possibly new password, and a new client replaces
	 * the old one.
	 */
	@Override
	public
	String config(AgtConfig config) {
		AgtConfigs.setConfig(config);
    	this.config = AgtConfigs.getConfig();
		this.lastTimems = 0;
		activityCheck();
   		this.wsClient = Client.create();
		return "{ \"rc\" : 200, \"message\":[\"Config updated.\"]}";
	}

	@Override
	public
	String fileRead(ZdataRequest request) {
		return runWS(request, "read");
	}

	@Override
	public
	String vsamRead(ZdataRequest request) {
		if (!request.out.target.folder.isEmpty()) return vsamHVT(request); 
		return runWS(request, "read");
	}

	private
	String vsamHVT(ZdataRequest request) {
		return runWS(request, "read");
	}
	
	@Override
	public
	String imsRead(ZdataRequest request) {
		// -1 marks a handle or session that the apsb response did not supply or that did not
		// parse.
		int fh = -1;
		int sessid = -1;
		// Values on the request override the configured IMS id and PSB.
		String imsid = request.imsid != null ? request.imsid : config.imsid;
		String imspsb = request.psb != null ? request.psb : config.imspsb;		
		ImsRequest ireq = new ImsRequest();
		ireq.cmd = "apsb";
		ireq.psb = imspsb;
		ireq.imsid = imsid;
		String iresp = runWS(ireq, "ims");
		String  fhstr;
		fhstr = ZiZiUtils.extractKeyedValue(iresp, "\"fh\":", ",", true, 3, "}");
		if (!fhstr.isEmpty()) fh = ZiZiUtils.getIntValueOrMin(fhstr, -1);
		String  sestr;
		sestr = ZiZiUtils.extractKeyedValue(iresp, "\"session\":", ",", true, 3, "}");
		if (!sestr.isEmpty()) sessid = ZiZiUtils.getIntValueOrMin(sestr, -1);
		
		// Unless both numbers were found, the apsb response is returned as is and no later call is
		// made.
		if (fh==-1 || sessid==-1) return iresp;
		ireq = new ImsRequest();
		ireq.cmd = "gn";
		ireq.pcb = request.in;		
		ireq.count = request.filter.recordcount;
		// A copybook takes precedence; the record format is sent only when no copybook is given.
		if (request.format.copybook != null) {
			ireq.copyb = request.format.copybook;
			ireq.datatype = request.format.datatype;
		}
		else if (request.format.recordformat != null) {
			ireq.recfmt = request.format.recordformat;
		}
		// Copies at most 15 SSA strings into ssa1 to ssa15; further entries are ignored.
		if (request.filter.ssa != null) {
			for (int i=0; i<request.filter.ssa.length; i++) {
				if (i==0) ireq.ssa1 = request.filter.ssa[i];			
				else if(i==1) ireq.ssa2 = request.filter.ssa[i];		
				else if(i==2) ireq.ssa3 = request.filter.ssa[i];    
				else if(i==3) ireq.ssa4 = request.filter.ssa[i];    
				else if(i==4) ireq.ssa5 = request.filter.ssa[i];    
				else if(i==5) ireq.ssa6 = request.filter.ssa[i];    
				else if(i==6) ireq.ssa7 = request.filter.ssa[i];   
				else if(i==7) ireq.ssa8 = request.filter.ssa[i];   
				else if(i==8) ireq.ssa9 = request.filter.ssa[i];   
				else if(i==9) ireq.ssa10 = request.filter.ssa[i];  
				else if(i==10) ireq.ssa11 = request.filter.ssa[i]; 
				else if(i==11) ireq.ssa12 = request.filter.ssa[i]; 
				else if(i==12) ireq.ssa13 = request.filter.ssa[i]; 
				else if(i==13) ireq.ssa14 = request.filter.ssa[i]; 
				else if(i==14) ireq.ssa15 = request.filter.ssa[i];
			}
		}
		ireq.fh = fh;
		ireq.session = sessid;
		iresp = runWS(ireq, "ims");

		// The commit and term results are only printed; the caller gets the gn response.
		ireq = new ImsRequest();
		ireq.cmd = "commit";
		ireq.session = sessid;
		System.out.println(runWS(ireq, "ims"));
		ireq = new ImsRequest();
		ireq.cmd = "term";
		ireq.imsid = imsid;
		ireq.session = sessid;
		System.out.println(runWS(ireq, "ims"));
		return iresp;
	}

	@Override
	public
	String db2Read(ZdataRequest request) {
		return runWS(request, "read");
	}

	@Override
	public
	String db2Read(Pipe pipe) {
		return runWS(pipe, "pipe");
	}

	@Override
	public
	String fileList(ZdataRequest request) {
		return runWS(request, "list");
	}

	@Override
	public
	String vsamInfo(ZdataRequest request) {
		return runWS(request,"list");
	}

	@Override
	public
	String imsList(ZdataRequest request) {
		return runWS(request,"list");
	}
	
	@Override
	public
	String cicsInfo(ZdataRequest request) {
		return runWS(request,"list");
	}
	
	@Override
	public
	String db2List(ZdataRequest request) {
		return runWS(request,"list");
	}

	@Override
	public
	String db2Sql(SqlRequest request) {
		return runWS(request, "sql");
	}

	@Override
	public
	String vsamCmd(VsamRequest request) {
		return runWS(request, "vsam"); 
	}

	@Override
	public
	String imsCmd(ImsRequest request) {
		// Same mapping as in imsRead: up to 15 entries of the ssa array go into ssa1 to ssa15 on
		// the request itself, which is then posted.
		if (request.ssa != null) {
			for (int i=0; i<request.ssa.length; i++) {
				if (i==0) request.ssa1 = request.ssa[i];			
				else if(i==1) request.ssa2 = request.ssa[i];		
				else if(i==2) request.ssa3 = request.ssa[i];    
				else if(i==3) request.ssa4 = request.ssa[i];    
				else if(i==4) request.ssa5 = request.ssa[i];    
				else if(i==5) request.ssa6 = request.ssa[i];    
				else if(i==6) request.ssa7 = request.ssa[i];   
				else if(i==7) request.ssa8 = request.ssa[i];   
				else if(i==8) request.ssa9 = request.ssa[i];   
				else if(i==9) request.ssa10 = request.ssa[i];  
				else if(i==10) request.ssa11 = request.ssa[i]; 
				else if(i==11) request.ssa12 = request.ssa[i]; 
				else if(i==12) request.ssa13 = request.ssa[i]; 
				else if(i==13) request.ssa14 = request.ssa[i]; 
				else if(i==14) request.ssa15 = request.ssa[i];
			}
		}
		return runWS(request, "ims");
	}
	
	@Override
	public
	String fileCmd(FileRequest request) {
		return runWS(request, "file");
	}

	@Override
	public
	String tsoCmd(TsoRequest request) {
		return runWS(request, "tso");
	}

	@Override
	public
	String zziCmd(TsoRequest request) {
		return runWS(request, "tso");
	}

	@Override
	public
	String sdsfCmd(SdsfRequest request) {
		return runWS(request, "sdsf");
	}

	@Override
	public
	String logoff(ServiceRequest request) {
		return runWS(request, "logoff");
	}

	@Override
	public
	void destroy() {
	}
	
	private String runWS(Object request,String mfcservice) {
		String resultString = null;	
		// Runs before the credentials are read, so an expired token is replaced by the password
		// for this very request.
		activityCheck();
		try {
			ClientResponse resp;
			// Omits the Authorization header only when both user and token are empty; otherwise
			// the Basic value encodes the user, the token and a trailing colon.
			if (config.tsouser.isEmpty() && tokenId.isEmpty()) {
				resp = wsClient.resource(config.webservice_url + mfcservice)
					.type("application/json; charset=utf-8")
					.post(ClientResponse.class, objMap.writeValueAsString(request));					
			}
			else {
				String lgnpwd = config.tsouser + ":" + tokenId + ":";
				resp = wsClient.resource(config.webservice_url + mfcservice)
					.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(lgnpwd.getBytes()))
					.type("application/json; charset=utf-8")
					.post(ClientResponse.class, objMap.writeValueAsString(request));
			}
			
			// the server may hand back a session token to use instead of the password
			try {
			// Characters 6 to 13 of the first Authentication-Info value become the token. A
			// missing header keeps the current token, and any failure here is ignored.
			MultivaluedMap<String, String> headers = resp.getHeaders();
			if (headers.get("Authentication-Info") != null) 
				tokenId = headers.get("Authentication-Info").get(0).substring(6, 14);
			} 
			catch (Exception ex2) {}
			
			// Example: status 401 yields {"rc": 401,"message":["RunTime Adaptor http response
			// status code: 401"]}.
			if (resp.getStatus() != 200) {
				resp.close();
				return "{\"rc\": " + resp.getStatus() + "," + MESSAGE_JSONLABEL
					+ ":[\"" + ERROR_MSG_STUB + resp.getStatus() + "\"]" + "}";
			}
			resultString = resp.getEntity(String.class);
		}
		catch (Exception e) {
			System.out.println(e.toString());
			return EXCEPTION_RESP_JSON;
		}
		return resultString; 
	}

    // after 20 minutes of inactivity fall back to the configured password
    private void activityCheck() {		
		// Every call refreshes lastTimems, so the idle window is the gap between consecutive
		// requests. Calls at 0 and 1,200,001 ms reset the token; calls exactly 1,200,000 ms apart
		// do not.
		long nowTimems = new Date().getTime(); 
		System.out.println(nowTimems + " -- wsaccheck");
	   	if (nowTimems - lastTimems > 1200000) {
	   		System.out.println(nowTimems + " -- wsaccheck new");
	    	tokenId = config.tsopass;
	    	lastTimems = nowTimems;
	    	return;
	   	}
	   	lastTimems = nowTimems;
	   	return;
    }
}
