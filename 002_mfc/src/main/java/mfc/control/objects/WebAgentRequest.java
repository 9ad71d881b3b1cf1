/*
 * Sends agent, FTP and file requests for one session and returns their results synchronously. Each
 * public request method checks its input and puts a command header in front of it. It hands the
 * command to MFCapp together with this object, then blocks the calling thread in lockWaitUser
 * until unlockWaitUser is called, and returns the text in response. The lock, the condition and
 * the userLocked and userReleased flags form that handoff; response is only read here. Single VSAM
 * and IMS calls reuse a persistent connection held in vsamCmdCom or imsCmdCom, which exitCleanup
 * closes.
 */
package mfc.control.objects;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import mfc.MFCapp;
import mfc.comms.tcpip.PersistCommunicado;
import mfc.constants.ZiZiConstants;
import mfc.utils.ZiZiUtils;

public class WebAgentRequest {
	
	/**
	 * Command headers put in front of the text of each request sent through MFCapp; the header is
	 * what tells one kind of request from another in what is sent.
	 */
	private static final String AGTDSBROWSE_PREFIX = "DSBROWSE\n"; // Browse command
	private static final String AGTDSWRITE_PREFIX = "DSWRITE\n"; // DSWRITE command
	private static final String AGTSQLCMD_PREFIX = "EXECSQL\n"; // EXECSQL command
	private static final String AGTNODETSOCMD_PREFIX = "NODETSOCMD\nV2 ";
	private static final String AGTNODETSOV1CMD_PREFIX = "NODETSOCMD\n";
	private static final String AGTTSOV1CMD_PREFIX = "TSOCMD\n";
	private static final String AGTZZICMD_PREFIX = "ZZICMD\n";
	private static final String AGTVSAMCMD_PREFIX = "VSAM\nAPI\n";
	private static final String AGTIMSCMD_PREFIX = "IMS\nAPI\n";
	private static final String AGTNODESDSFCMD_PREFIX = "NODEISFCMD\nCMD\n";
	private static final String AGTNODEJDSCMD_PREFIX = "NODEISFCMD\nJDS\n";
	private static final String AGTNODEACTCMD_PREFIX = "NODEISFCMD\nACT\n";
	private static final String AGTNODELOGCMD_PREFIX = "NODEISFCMD\n";
	
	/**
	 * Subsystem id sent in the first EXECSQL entry; runSQL refuses to run while it is null or
	 * empty.
	 */
	private String DB2SSID;
	/**
	 * Terminator that runSQL looks for to decide whether the text holds several statements, and
	 * that it then splits on.
	 */
	private String SQLTERM = ";";
	
	private final Lock lock = new ReentrantLock();
	private final Condition userInput = lock.newCondition();
	/**
	 * True while a caller is meant to stay blocked; every request method sets it after starting
	 * its command, and unlockWaitUser clears it.
	 */
	private boolean userLocked;
	/**
	 * Set by unlockWaitUser, so that a reply that arrives before the caller starts waiting still
	 * ends the wait.
	 */
	private boolean userReleased;
	public StringBuilder response;
	public String respTarget;
	public String lockTarget;
	private MFCapp mfcApp;
	public PersistCommunicado vsamCmdCom;
	public PersistCommunicado imsCmdCom;
	/**
	 * Key-to-integer store reached through getHid and putHid; getHid returns null for an unknown
	 * key.
	 */
	private Map<String, Integer> hId;

	public WebAgentRequest(MFCapp mfcApp) {
		this.mfcApp = mfcApp;
		response = new StringBuilder();
		hId = new HashMap<>();
		respTarget = "";
		lockTarget = "";
	}

	public String getDB2SSID() {
		return DB2SSID;
	}

	public void setDB2SSID(String dB2SSID) {
		DB2SSID = dB2SSID;
	}

	public String getSQLTERM() {
		return SQLTERM;
	}

	public void setSQLTERM(String sQLTERM) {
		SQLTERM = sQLTERM;
	}
	
	public Integer getHid(String key) {
		return hId.get(key);
	}

	public void putHid(String key, Integer hid) {
		hId.put(key, hid);
	}

	public String runZZI(String agentCall) {
		// Empty source is rejected with a console message and returns "" without contacting the
		// agent or waiting.
		if (agentCall.isEmpty()) {
			System.out.println("Browser console message:");
			System.out.println("ERROR : REXX source required.");
			return "";
		}
		// The command starts before userLocked is set, so a quick reply may arrive first;
		// userReleased then makes lockWaitUser return at once.
		startAGTcmd(AGTZZICMD_PREFIX+agentCall);
		userLocked = true;
		lockWaitUser();
		return response.toString();
	}
	
	public String runZZI(String[] agentCall) {
		// The entries are combined by ZiZiUtils.getStringValue with ";" and sent as one ZZI call.
		return runZZI(ZiZiUtils.getStringValue(agentCall, ";"));
	}
	
	public String runSDSF(String agentCall, String[] parameters) {
		if (agentCall.isEmpty()) {
			System.out.println("Browser console message:");
			System.out.println("ERROR : command required.");
			return "";
		}
		// A command of exactly "LOG" takes the shorter header and is sent as "NODEISFCMD\nLOG";
		// any other command, say "DA", becomes "NODEISFCMD\nCMD\nDA". Parameters, when given, are
		// appended through ZiZiUtils.getStringValue with "\n".
		startAGTcmd((agentCall.equals("LOG") ? AGTNODELOGCMD_PREFIX : AGTNODESDSFCMD_PREFIX)+agentCall
				+(parameters == null ? "" : ZiZiUtils.getStringValue("\n", parameters)));
		userLocked = true;
		lockWaitUser();
		return response.toString();
	}
	
	public String runSDSF(String rowaction, String sdsfcmd, String[] parameters) {
		if (sdsfcmd.isEmpty()) {
			System.out.println("Browser console message:");
			System.out.println("ERROR : command required.");
			return "";
		}
		// A row action of "JDS" sends only the command after the JDS header; any other action, for
		// example "C" with command "ST", is sent as "NODEISFCMD\nACT\nST NP C".
		startAGTcmd((
			(rowaction.equals("JDS") ?
					AGTNODEJDSCMD_PREFIX+sdsfcmd : AGTNODEACTCMD_PREFIX+sdsfcmd+" NP "+rowaction))
					+(parameters == null ? "" : ZiZiUtils.getStringValue("\n", parameters))
					);
		userLocked = true;
		lockWaitUser();
		return response.toString();
	}
	
	public String runTSO(String agentCall) {
		// A call starting with "TSOV1" or "NODETSOV1" loses a leading part, whose length the
		// matching ZiZiConstants value gives, and goes out under the V1 header; anything else is
		// sent whole after "NODETSOCMD\nV2 ".
		if(agentCall.startsWith("TSOV1"))
			startAGTcmd(AGTTSOV1CMD_PREFIX+agentCall.substring(ZiZiConstants.ZZAGENT_TSO_CMD_TSOV1PREF_LEN));
		else if (agentCall.startsWith("NODETSOV1"))
			startAGTcmd(AGTNODETSOV1CMD_PREFIX+agentCall.substring(ZiZiConstants.ZZAGENT_TSO_CMD_NODETSOV1PREF_LEN));
		else
			startAGTcmd(AGTNODETSOCMD_PREFIX+agentCall);
		userLocked = true;
		lockWaitUser();
		return response.toString();
	}
	
	public String runTSO(String[] agentCall) {
		// Each entry is rewritten in place by the same rules as the single-string form, so the
		// caller's array holds the prefixed commands afterwards; all entries then go out as one
		// array command.
		for(int i = 0; i < agentCall.length; i++) {
			if(agentCall[i].startsWith("TSOV1"))
				agentCall[i] = AGTTSOV1CMD_PREFIX+agentCall[i].substring(ZiZiConstants.ZZAGENT_TSO_CMD_TSOV1PREF_LEN);
			else if (agentCall[i].startsWith("NODETSOV1"))
				agentCall[i] = AGTNODETSOV1CMD_PREFIX+agentCall[i].substring(ZiZiConstants.ZZAGENT_TSO_CMD_NODETSOV1PREF_LEN);
			else
				agentCall[i] = AGTNODETSOCMD_PREFIX+agentCall[i];
		}
		startAGTcmd(agentCall);
		userLocked = true;
		lockWaitUser();
		return response.toString();
	}
	
	public String runVSAM(String agentCall) {
		// Any ";" means several commands: ZiZiUtils.splitL0LT cuts the text with
		// vsamCmdTokenPattern and is given the VSAM header. The result goes out as a one-off array
		// command that does not touch vsamCmdCom.
		if (agentCall.indexOf(";") > -1) {
			// multi-command array submitted
			startAGTcmd(ZiZiUtils.splitL0LT(agentCall,
					ZiZiConstants.vsamCmdTokenPattern, AGTVSAMCMD_PREFIX));
		}
		else {
			// single apicall string submitted
			if (vsamCmdCom == null || vsamCmdCom.isClosed()) {
				vsamCmdCom = startPersistAGTcmd(AGTVSAMCMD_PREFIX+agentCall);
			}
			else
				vsamCmdCom.executeInThread(AGTVSAMCMD_PREFIX+agentCall);
		}
		userLocked = true;
		lockWaitUser();
		return response.toString();
	}
	
	public String runIMS(String agentCall) {
		// Same split and reuse as runVSAM, with imsCmdTokenPattern, the IMS header and imsCmdCom.
		if (agentCall.indexOf(";") > -1) {
			// multi-command array submitted
			startAGTcmd(ZiZiUtils.splitL0LT(agentCall,
					ZiZiConstants.imsCmdTokenPattern, AGTIMSCMD_PREFIX));
		}
		else {
			// single apicall string submitted
			if (imsCmdCom == null || imsCmdCom.isClosed()) {
				imsCmdCom = startPersistAGTcmd(AGTIMSCMD_PREFIX+agentCall);
			}
			else
				imsCmdCom.executeInThread(AGTIMSCMD_PREFIX+agentCall);
		}
		userLocked = true;
		lockWaitUser();
		return response.toString();
	}
	
	public String ftpGet(String remotefile, String localfile) {
		return ftpGet(remotefile, localfile, "", false);
	}
	
	public String ftpGet(String remotefile, String localfile, String header) {
		return ftpGet(remotefile, localfile, header, false);
	}
	
	public String ftpGet(String remotefile, String localfile, String header, boolean binfile) {
		// Missing names are rejected before MFCapp is called, so no wait begins.
		if(remotefile == null || remotefile.isEmpty()) {
			System.out.println("Browser console message:");
			System.out.println("ERROR : remotefile required, the name of the file to be retrieved from the remote host.");
			return "";
		}
		if(localfile.isEmpty()) {
			System.out.println("Browser console message:");
			System.out.println("ERROR : localfile required, the name of the local target file for the ftpGet.");
			return "";
		}
		// The transfer starts through MFCapp's FTP API rather than an agent command; this object
		// is passed along, as with every request here.
		mfcApp.ftpGetAPI(remotefile, localfile, header, binfile, this);
		userLocked = true;
		lockWaitUser(); // user thread is waiting for the remote host or a local change.
		return response.toString();
	}
	
	public String ftpGetJson(String remotefile, String args, boolean binfile) {
		if(remotefile == null || remotefile.isEmpty()) {
			System.out.println("Browser console message:");
			System.out.println("ERROR : remotefile required, the name of the file to be retrieved from the remote host.");
			return "";
		}
		mfcApp.ftpGetJsonAPI(remotefile, args, binfile, this);
		userLocked = true;
		lockWaitUser(); // user thread is waiting for the remote host or a local change.
		return response.toString();
	}
	
	public String ftpPut(String localfile, String remotefile, String siteargs, boolean binfile) {
		if(remotefile == null || remotefile.isEmpty()) {
			System.out.println("Browser console message:");
			System.out.println("ERROR : remotefile required, the name of the remote host target file for the ftpPut.");
			return "";
		}
		if(localfile.isEmpty()) {
			System.out.println("Browser console message:");
			System.out.println("ERROR : localfile required, the name of the local file to be transferred to the remote host.");
			return "";
		}
		
		// MFCapp takes remotefile before localfile, the reverse of this method's parameter order.
		mfcApp.ftpPutAPI(remotefile, localfile, siteargs, binfile, this);
		userLocked = true;
		lockWaitUser(); // user thread is waiting for the remote host or a local change.
		return response.toString();
	}
	
	public String fileRead(String file) {
		// No check is made on file; the name follows the browse header directly.
		startAGTcmd(AGTDSBROWSE_PREFIX+file);
		userLocked = true;
		lockWaitUser();
		return response.toString();
	}
	
	public String fileWrite(String file, String[] data) {
		return fileWrite(file, ZiZiUtils.getStringValue(data, "\n"));
	}
	
	public String fileWrite(String file, String data) {
		if(file.isEmpty()) {
			System.out.println("Browser console message:");
			System.out.println("ERROR : file required.");
			return "";
		}
		// The file name and the data are separated by a single newline after the DSWRITE header.
		startAGTcmd(AGTDSWRITE_PREFIX+file+"\n"+data);
		userLocked = true;
		lockWaitUser();
		return response.toString();
	}
	
	public String runSQL(String agentCall, String sqlLimit, String rowType) {
		if(getDB2SSID() == null || getDB2SSID().isEmpty()) {
			System.out.println("Browser console message:");
			System.out.println("ERROR : db2ssid required.");
			return "";
		}
		if(agentCall.isEmpty()) {
			System.out.println("Browser console message:");
			System.out.println("ERROR : sql required.");
			return "";
		}
		// Finding the terminator anywhere sends the text as several statements. The split pattern
		// is the quoted terminator with any whitespace on either side, so a terminator such as "."
		// matches literally.
		if(agentCall.indexOf(getSQLTERM()) > -1) {
			// multi-statement sql call
			startSQL(ZiZiUtils.splitL0LT(agentCall,Pattern.compile("\\s*"+Pattern.quote(getSQLTERM())+"\\s*")), sqlLimit, rowType);
		}
		else {
			// Three entries: the SSID header, the statement with its optional settings, and a
			// closing "." entry. With sqlLimit "100" and rowType "" the middle entry is
			// "EXECSQL\nMAXLINES=100,\n" followed by the statement; with both empty the statement
			// follows the header directly.
			String[] agtcmdsOut = {
					AGTSQLCMD_PREFIX+"SSID:"+getDB2SSID(),
					AGTSQLCMD_PREFIX+(sqlLimit.isEmpty() ? "":"MAXLINES="+sqlLimit+",")
									  +(rowType.isEmpty() ? "":"ROWTYPE="+rowType+",")
									  +((sqlLimit.isEmpty() && rowType.isEmpty()) ? "":"\n")
									  +agentCall,
					AGTSQLCMD_PREFIX+"."
			};
			startAGTcmd(agtcmdsOut);
		}
		userLocked = true;
		lockWaitUser();
		return response.toString();
	}
	
	public String runSQL(String[] agentCall, String sqlLimit, String rowType) {
		if(getDB2SSID() == null || getDB2SSID().isEmpty()) {
			System.out.println("Browser console message:");
			System.out.println("ERROR : db2ssid required.");
			return "";
		}
		// The array form skips the empty-statement check and sends each element as its own
		// statement.
		startSQL(agentCall, sqlLimit, rowType);
		userLocked = true;
		lockWaitUser();
		return response.toString();
	}
	
	private void startSQL(String[] agentCall, String sqlLimit, String rowType) {
		// Room for the SSID entry, one entry per statement and the closing "." entry; two
		// statements give four elements.
		String[] agtcmdsOut = new String[agentCall.length+2];
		int cmdsIndex = 0;
		agtcmdsOut[cmdsIndex++] = AGTSQLCMD_PREFIX+"SSID:"+getDB2SSID();
		
		String limitArg = sqlLimit.isEmpty() ? "":"MAXLINES="+sqlLimit+",";
		String rowtypeArg = rowType.isEmpty() ? "":"ROWTYPE="+rowType+",";
		// The newline between the settings and the statement is added only when at least one
		// setting is present.
		String cmdToken = (sqlLimit.isEmpty() && rowType.isEmpty()) ? "":"\n";
		for(int i = 0; i < agentCall.length; i++)
			agtcmdsOut[cmdsIndex++] = AGTSQLCMD_PREFIX+limitArg+rowtypeArg+cmdToken+agentCall[i];
		agtcmdsOut[cmdsIndex] = AGTSQLCMD_PREFIX+".";
		
		startAGTcmd(agtcmdsOut);
	}
	
	private void startAGTcmd(String[] agentCall) {
		mfcApp.startZZAGENTcommand(agentCall, false, true, 0, false, this);
	}
	
	private void startAGTcmd(String agentCall) {
		mfcApp.startZZAGENTcommand(agentCall, false, true, 0, this);
	}
	
	private PersistCommunicado startPersistAGTcmd(String agentCall) {
		return mfcApp.startPersistZZAGENTcommand(agentCall, false, true, 0, this);
	}
	
	/**
	 * Waits on userInput while userLocked is set and no release has been recorded. The loop checks
	 * again after each wake, so a spurious wakeup does not end the wait. Clearing userReleased
	 * afterwards uses up the release, so the next request waits again.
	 */
	public void lockWaitUser() {
		lock.lock();
		try {
			while(userLocked && !userReleased)
				userInput.await();
			userReleased = false;
		} catch ( Exception e ) {}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Both flags change under the same lock that lockWaitUser holds while checking them, so a
	 * release cannot slip between its check and its await.
	 */
	public void unlockWaitUser() {
		lock.lock();
		try {
			userLocked = false;
			userReleased = true;
			userInput.signal(); // Running in context of external event
		} catch ( Exception e ) {}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * Closes whichever persistent VSAM and IMS connections are still open and skips closed or
	 * never-created ones. The fields keep their references, and runVSAM or runIMS replaces a
	 * closed one on the next single call.
	 */
	public void exitCleanup() {
		if(vsamCmdCom != null && !vsamCmdCom.isClosed())
			vsamCmdCom.close();
		if(imsCmdCom != null && !imsCmdCom.isClosed())
			imsCmdCom.close();
	}
	
}
