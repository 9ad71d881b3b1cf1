/*
 * Holds the connection settings and credentials for a remote agent, sends it commands on
 * background threads over TCP and FTP, and routes its replies back to waiting web requests. The
 * constructor reads host, port, user, password and FTP port from a positional argument array. It
 * builds the helper controllers and starts an FTP connect/login thread, then a heartbeat thread.
 * Command helpers build newline-separated strings led by a verb and hand each to a new Communicado
 * thread. processZZAGENTdata takes a reply plus the thread that produced it. It first adjusts
 * shared state under a lock, then queues the output handling on the AWT event thread under the
 * same lock. Two parsers turn LISTDS and LISTCAT VSAM text output into ordered maps for display.
 */
package mfc;

import java.awt.EventQueue;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import mfc.comms.ftp.Communifado;
import mfc.comms.ftp.CommunifadoThread;
import mfc.comms.tcpip.Communicado;
import mfc.comms.tcpip.PersistCommunicado;
import mfc.comms.tcpip.SeqCommunicado;
import mfc.constants.ZiZiConstants;
import mfc.constants.ZiZiResources;
import mfc.control.Db2MetaControl;
import mfc.control.WebAppControl;
import mfc.control.objects.UserAuth;
import mfc.control.objects.WebAgentRequest;
import mfc.utils.MFCCip;
import mfc.utils.ZiZiUtils;

public class MFCapp {

  /**
   * Loaded during class initialisation; if the bundle cannot be found, ResourceBundle throws
   * MissingResourceException and the class fails to load.
   */
  public static final ResourceBundle res = ResourceBundle.getBundle("mfc.resources.mfc");
  public static final ZiZiResources zzres = new ZiZiResources(res);

  /**
   * Shared by both phases of processZZAGENTdata, so that the calling-thread phase and the
   * event-thread phase of different replies do not interleave.
   */
  private final Object ZZAGENTdataLock = new Object();
  private WebAppControl webAppControl;
  public Db2MetaControl db2MetaControl;
  public UserAuth userauth;
  public MFCCip cipher;
  private String host;
  private int port;
  public int ftpPort;
  private Communifado commfado;
  private CommunifadoThread fadoThread;

  /**
   * parms needs at least five entries: 0 host, 1 port, 2 user id, 3 password, 4 FTP port (falling
   * back to FTP_DEFAULT_PORT_INT); fewer entries throw ArrayIndexOutOfBoundsException. commfado
   * must be built before ftpHostConnectLogin, because the FTP threads receive it.
   */
  public MFCapp(String[] parms) {

    System.out.println("V20211004");
    host = parms[0];
    port = ZiZiUtils.getIntValueOrZero(parms[1]);
    ftpPort = ZiZiUtils.getIntValueOrMin(parms[4], ZiZiConstants.FTP_DEFAULT_PORT_INT);

    userauth = new UserAuth();
    userauth.setAuthPwd(parms[2], parms[3], "");
    cipher = new MFCCip();
    webAppControl = new WebAppControl(this);
    db2MetaControl = new Db2MetaControl();
    commfado = new Communifado(this);
    ftpHostConnectLogin(host, parms[2], parms[3]);
  }

  /**
   * Quotes each dataset name and joins them with commas, so {"A.B","C.D"} gives "TSOCMD\nALLOCATE
   * F(COPYBPDS) DATASET('A.B','C.D') REUSE SHR". An empty array throws at cbPDS[0].
   */
  public void allocCpyBksIntTSOV1(String[] cbPDS){

    StringBuilder cbStr = new StringBuilder();

    cbStr.append("'"+cbPDS[0]+"'");
    for(int i=1; i<cbPDS.length; i++){
      cbStr.append(",'"+cbPDS[i]+"'");
    }

    String alloccmdstr = "TSOCMD\nALLOCATE F(COPYBPDS) DATASET("+cbStr.toString()+")" + " " + "REUSE" + " " + "SHR";  
    // No web request is passed, so nothing waits on the reply to this command.
    startZZAGENTcommand(alloccmdstr, false, true, 0);
  }

  public void delDsnIntTSOV1(String hvtDSN){

    String deletecmdstr = "TSOCMD\nDELETE "+hvtDSN;  
    startZZAGENTcommand(deletecmdstr, false, true, 0);
  }

  public void execRxAppIntTSOV1(String appLib, String appMem, String appArg){

    // For appLib "X.LIB", appMem "M" and appArg "a b", the command becomes "TSOCMD\nEXEC X.LIB(M)
    // 'a b' EXEC".
    String execcmdstr = "TSOCMD\nEXEC "+appLib+"("+appMem+")" + " " + "'" + appArg + "'" + " " + "EXEC";  
    startZZAGENTcommand(execcmdstr, false, true, 0);
  }

  public void execRxAppIntZZICMD(String zzicmdsrc){

    String zzicmdstr = "ZZICMD\n" + zzicmdsrc;
    startZZAGENTcommand(zzicmdstr, false, true, 0);
  }

  /**
   * The heartbeat thread is told to stop before a separate close thread is started.
   */
  public void exitCleanup(){

    if(fadoThread != null) fadoThread.zzdeath();
    ftpHostClose();
  }

  /**
   * Builds one list per column name, in header order. dataLength must not exceed outData.length,
   * and a dataLength of 0 returns an empty map. Each header line starts with "--" and is split
   * into column names, which are upper-cased. Each following line, up to the next header, is split
   * on spaces and its values are added to the columns by position; extra values are dropped. A
   * column name that repeats in a later header starts a new, empty list.
   */
  public Map<String, ArrayList<String>> getTSOCmdListdsDispData(String[] outData, int dataLength){

    String[] keyData;
    String[] valData;
    Map<String, ArrayList<String>> displayData = new LinkedHashMap<String, ArrayList<String>>();

    int outDataIndex;
    // The loop has an empty body; it only advances the index past any text before the first header
    // line.
    for(outDataIndex=0; outDataIndex < dataLength && !outData[outDataIndex].startsWith("--"); outDataIndex++);

    while(outDataIndex < dataLength){
      // A "-" is appended before splitting so that the last column name is also followed by a
      // dash.
      keyData = ZiZiUtils.splitL0LT(outData[outDataIndex]+"-", ZiZiConstants.dashPattern);

      for(int i=0; i < keyData.length; i++){
        displayData.put(keyData[i].toUpperCase(Locale.ENGLISH), new ArrayList<String>());
      }

      while((++outDataIndex < dataLength) && !outData[outDataIndex].startsWith("--")){
        // With a single column, the whole trimmed line is kept, spaces included. This happens, for
        // example, when a value contains blanks.
        if(keyData.length == 1){
          displayData.get(keyData[0].toUpperCase(Locale.ENGLISH)).add(outData[outDataIndex].trim());
          continue;
        }

        valData = ZiZiUtils.splitL0LT(outData[outDataIndex], ZiZiConstants.spacePattern);

        for(int i=0; i < keyData.length && i < valData.length; i++){
          displayData.get(keyData[i].toUpperCase(Locale.ENGLISH)).add(valData[i]);
        }
      }
    }
    return displayData;
  }

  /**
   * Each line is split into fields, and each field is lower-cased and split into a key and a
   * value. The value stays empty unless the split gives exactly two parts. Keys are stored under a
   * path prefix: dstypeHlq (the current entry type) plus assocHlq (inside an associations block).
   * An example is "cluster.associations.data". Only keys in VSAMINFO_KEYLIST are stored, and a
   * later duplicate overwrites an earlier one.
   */
  public Map<String, String> getTSOCmdVsamDispData(String[] outData, int dataLength){

    String[] trimdata;
    String[] fldsdata;
    String keyfld;
    String datafld;
    String assocHlq;
    String dstypeHlq;
    Map<String, String> displayData = new LinkedHashMap<String, String>();

    assocHlq = "";
    dstypeHlq = "";

    for(int i=0; i < dataLength; i++){
      trimdata = ZiZiUtils.splitL0LT(outData[i], ZiZiConstants.spacesPattern);

      for(int j=0; j < trimdata.length; j++){
        fldsdata = ZiZiUtils.splitL0LT(trimdata[j].toLowerCase(Locale.ENGLISH), ZiZiConstants.dashesPattern);
        keyfld = fldsdata[0];
        datafld = fldsdata.length == 2 ? fldsdata[1] : ""; 

        // Once a field that is neither "associations" nor a listed dataset type appears, the
        // association prefix is dropped. Later attributes then go back under the entry's own
        // prefix.
        if(!assocHlq.isEmpty() && !keyfld.equals("associations") && 
            (ZiZiUtils.indexOf(ZiZiConstants.ZZAGENT_LISTCAT_VSAM_DSTYPELIST_LC, keyfld) == -1)) assocHlq = "";

        // The type flags collapse into one vsamtype key; for example, the field "indexed" stores
        // vsamtype=ksds.
        switch(keyfld){
          case "indexed":  keyfld = "vsamtype";        datafld = "ksds"; break;
          case "nonindexed": keyfld = "vsamtype";      datafld = "esds"; break;
          case "numbered": keyfld = "vsamtype";        datafld = "rrds"; break;
          case "linear":   keyfld = "vsamtype";        datafld = "lds"; break;
          case "rkp":      keyfld = "keyoffset"; break;
          case "axrkp":    keyfld = "aix-keyoffset"; break;
          case "associations":
            assocHlq = keyfld + ".";
            break;
          // Inside an associations block, a further name for a type already stored is appended,
          // and the first name is stored under its own key. Outside such a block, the keyword
          // opens a new entry: its name is stored as "dataset" under the prefix type + ".".
          case "cluster": case "data": case "index":
          case "aix": case "path": case "pagespace":
            // A trailing comma is added to both sides so that "x.b" is not taken as already
            // present inside "x.bc".
            if(!assocHlq.isEmpty() && displayData.containsKey(dstypeHlq+assocHlq+keyfld) &&
                !((displayData.get(dstypeHlq+assocHlq+keyfld)+",").contains(datafld+","))){

              // For example, an existing "cluster.associations.data" = "x.data" plus a new
              // "y.data" gives "x.data,y.data".
              datafld = displayData.get(dstypeHlq+assocHlq+keyfld)+","+datafld;
            }
            else if(!assocHlq.isEmpty() && !displayData.containsKey(dstypeHlq+assocHlq+keyfld)){

              // first associated entry of this type is stored under the association prefix
              break;
            }
            else if(dstypeHlq.isEmpty()){

              assocHlq = "";
              dstypeHlq = keyfld + ".";
              keyfld = "dataset";
            } else{

              // Before the prefix switches to the new entry, the finished entry gets its minimum
              // record length, while its keys are still reachable through the old prefix.
              setMinlrecl(displayData,
                  dstypeHlq + assocHlq);

              assocHlq = "";
              dstypeHlq = keyfld + ".";
              keyfld = "dataset";
            }
        }

        if(ZiZiUtils.indexOf(ZiZiConstants.ZZAGENT_LISTCAT_VSAMINFO_KEYLIST, keyfld) > -1){

          displayData.put(dstypeHlq + assocHlq + keyfld, datafld);
        }
      }
    }

    // The last entry has no following type keyword to trigger the calculation, so it is done here.
    setMinlrecl(displayData,
        dstypeHlq + assocHlq);

    return displayData;
  }

  private void setMinlrecl(Map<String, String> displayData, String hlqs){

    // A missing vsamtype becomes "NA", which falls to the default case.
    String vsamtype = displayData.get(hlqs + "vsamtype");
    vsamtype = (vsamtype ==  null) ? "NA" : vsamtype;

    // Minimum record length by VSAM type: key based for KSDS and keyed entries, 1 for ESDS/RRDS, none for LDS
    switch(vsamtype){
      case "ksds": displayData.put(hlqs+"minlrecl", getKeybasedMinlrecl(displayData, hlqs));
      break;
      case "esds": case "rrds": displayData.put(hlqs+"minlrecl", "1"); 
      break;
      case "lds": break;
      default:

        // Without keylen and at least one of the two offsets, no minlrecl is added for this entry.
        if(!displayData.containsKey(hlqs+"keylen") ||
            (!displayData.containsKey(hlqs+"keyoffset") && !displayData.containsKey(hlqs+"aix-keyoffset"))) break; 
        displayData.put(hlqs+"minlrecl", getKeybasedMinlrecl(displayData, hlqs));
    }
  }

  /**
   * Takes the larger of keyoffset and aix-keyoffset and adds keylen. For example, keylen 8,
   * keyoffset 0 and aix-keyoffset 12 give "20".
   */
  private String getKeybasedMinlrecl(Map<String, String> displayData, String hlqs){

    int minlrecl;
    int keylen = ZiZiUtils.getIntValueOrZero(displayData.get(hlqs+"keylen"));
    int keyoffs = ZiZiUtils.getIntValueOrZero(displayData.get(hlqs+"keyoffset"));
    int aixkeyoffs = ZiZiUtils.getIntValueOrZero(displayData.get(hlqs+"aix-keyoffset"));

    if(aixkeyoffs > keyoffs) minlrecl = aixkeyoffs + keylen;
    else minlrecl = keyoffs + keylen;

    return minlrecl+"";
  }

  private void ftpHostConnectLogin(String hostName, String userid, String password){

    // The heartbeat thread starts right after this one, without waiting for the login thread to
    // finish.
    new CommunifadoThread(commfado, CommunifadoThread.CMD_FTP_CONNECT_LOGIN, hostName, userid, password, "", "", "", false, null).start();
    ftpHostNoop();
  }

  /**
   * Only one heartbeat thread is kept in fadoThread; any earlier one is told to stop before it is
   * replaced.
   */
  private void ftpHostNoop(){

    if(fadoThread != null) fadoThread.zzdeath();
    fadoThread = new CommunifadoThread(commfado, CommunifadoThread.CMD_FTP_HEARTBEAT, "", "", "", "", "", "", false, null);
    fadoThread.start(); 
  }

  public void ftpGetAPI(String remotefile, String localfile, String header, boolean binfile, WebAgentRequest webagtreq){

    // Each FTP request runs on its own new thread and carries the web request along with it.
    new CommunifadoThread(commfado, CommunifadoThread.CMD_FTP_GET_API, "", "", "", remotefile, localfile, header, binfile, webagtreq).start();
  }

  public void ftpGetJsonAPI(String remotefile, String args, boolean binfile, WebAgentRequest webagtreq){

    new CommunifadoThread(commfado, CommunifadoThread.CMD_FTP_GET_JSON_API, "", "", "", remotefile, "", args, binfile, webagtreq).start();
  }

  public void ftpPutAPI(String remotefile, String localfile, String siteargs, boolean binfile, WebAgentRequest webagtreq){

    new CommunifadoThread(commfado, CommunifadoThread.CMD_FTP_PUT_API, "", "", "", remotefile, localfile, siteargs, binfile, webagtreq).start();
  }

  private void ftpHostClose(){

    new CommunifadoThread(commfado, CommunifadoThread.CMD_FTP_CLOSE, "", "", "", "", "", "", false, null).start(); 
  }

  public void startZZAGENTcommand(String cmdStr, boolean retry, boolean tryTarget, int retryLimit){

    // Each call starts a new thread with the current host, port and credentials; the retry
    // settings are passed through unchanged.
    new Communicado(this, host, port, userauth, cmdStr, retry, tryTarget, retryLimit).start();
  }

  public void startZZAGENTcommand(String cmdStr, boolean retry, boolean tryTarget, int retryLimit, WebAgentRequest webagtreq){

    new Communicado(this, host, port, userauth, cmdStr, retry, tryTarget, retryLimit, webagtreq).start();
  }

  public void startZZAGENTcommand(String[] cmdsStr, boolean retry, boolean tryTarget, int retryLimit, boolean oneShots, WebAgentRequest webagtreq){

    // processZZAGENTdata may later rewrite cmdsStr on this thread when VSAM open or IMS apsb
    // replies arrive.
    new SeqCommunicado(this, host, port, userauth, cmdsStr, retry, tryTarget, retryLimit, oneShots, webagtreq).start();
  }

  public PersistCommunicado startPersistZZAGENTcommand(String cmdStr, boolean retry, boolean tryTarget, int retryLimit, WebAgentRequest webagtreq){

    // The thread is returned so the caller can keep it. processZZAGENTdata closes it after a VSAM
    // close or an IMS term reply.
    PersistCommunicado pcomm = new PersistCommunicado(this, host, port, userauth, cmdStr, retry, tryTarget, retryLimit, webagtreq);
    pcomm.start();
    return pcomm;
  }

  private String[] parseZZAGENTdata(String inDataStr){

    // String.split drops trailing empty strings, so a reply ending in "\n" does not produce an
    // empty last line.
    return inDataStr.split("\n");
  }

  private String[] parseZZAGENTcmdata(String[] outData){

    // The last output line is split into tokens. The first token is the verb used by both
    // switches, and the last token is the return code.
    return ZiZiConstants.spacePattern.split(outData[outData.length-1]);
  }

  public void processAPPdata(WebAgentRequest webagtreq, String[] outData, String[] cmdData){

    // The work is queued on the event thread, which appends the processed response and then
    // releases the waiting user.
    EventQueue.invokeLater(new Runnable() {
      public void run() {

            webagtreq.response.append(webAppControl.processAgentResponse(outData, cmdData)); 
            webagtreq.unlockWaitUser();
      }});
  }

  /**
   * Returns false when the caller should stop: EXECSQL with a return code above 4, or a MESSAGE
   * reply of NOSIM, ERROR or SESSEXPD. GENTOKEN returns true at once and skips the event-thread
   * phase.
   */
  public boolean processZZAGENTdata(String inDataStr, final int dataAct, final WebAgentRequest webagtreq, final Communicado commcado){

    final String[] cmdData;
    final String[] outData;

    // An empty reply is treated as a reset connection. cmdData becomes the lines of the sent
    // command after its first "\b" (the whole command if there is none), followed by "666", so
    // cmdRc becomes 666. outData is then "CONNECTIONRESET" plus those lines joined.
    if(inDataStr.isEmpty()){

      System.out.println("CONNECTIONRESET");
      cmdData = parseZZAGENTdata(commcado.cmdStr.substring(commcado.cmdStr.indexOf("\b")+1) + "\n" + "666");
      outData = parseZZAGENTdata("CONNECTIONRESET\n" + ZiZiUtils.getStringValue(cmdData, " "));
    }
    else{

      outData = parseZZAGENTdata(inDataStr);
      cmdData = parseZZAGENTcmdata(outData);
    }

    int cmdRc = ZiZiUtils.getIntValueOrZero(cmdData[cmdData.length-1]);
    boolean callerAlive = true;

    // The first phase runs on the calling thread. It changes tokens and command queues before the
    // reply is handed to the event thread.
    synchronized(ZZAGENTdataLock){

      switch(cmdData[0]){
        // The token is taken only when the reply has more than one line; otherwise it is cleared.
        case "GENTOKEN":  userauth.setAuthTok(outData.length > 1 ? outData[0] : "", ""); return true;
        case "EXECSQL" :  if(cmdRc > 4){

          callerAlive = false;
        }
        break;
        case "VSAM" :
          // If an open reply in a sequence has a return code above 4, the queue is cut to its
          // first entry. Otherwise the returned handle replaces the "\"fh\":\"-\"" placeholder in
          // every later command; for example, fh 7 gives "\"fh\":7".
          if(outData[0].indexOf("{\"cmd\":\"open\",") > -1  && commcado instanceof SeqCommunicado){
            if(ZiZiUtils.getIntValueOrZero(ZiZiUtils.extractKeyedValue(outData[0], "\"rc\":", "}", true)) > 4){
              ((SeqCommunicado)commcado).cmdsStr = new String[]{ ((SeqCommunicado)commcado).cmdsStr[0] };
            } else{
              final String fh = ZiZiUtils.extractKeyedValue(outData[0], "\"fh\":", ",", true);
              if(!fh.isEmpty()){
                for(int i = 1; i < ((SeqCommunicado)commcado).cmdsStr.length; i++){
                  ((SeqCommunicado)commcado).cmdsStr[i] = ((SeqCommunicado)commcado).cmdsStr[i].replace("\"fh\":\"-\"", "\"fh\":" + fh);
                }
              }
            }
          }
          break;
        case "IMS" :
          // Same queue handling as VSAM, keyed on the apsb reply, with the handle read through the
          // longer extractKeyedValue form.
          if(outData[0].indexOf("{\"cmd\":\"apsb\",") > -1 && commcado instanceof SeqCommunicado){
            if(ZiZiUtils.getIntValueOrZero(ZiZiUtils.extractKeyedValue(outData[0], "\"rc\":", "}", true)) > 4){
              ((SeqCommunicado)commcado).cmdsStr = new String[]{ ((SeqCommunicado)commcado).cmdsStr[0] };
            } else{
              final String fh = ZiZiUtils.extractKeyedValue(outData[0], "\"fh\":", ",", true, 3, "}");
              if(!fh.isEmpty()){
                for(int i = 1; i < ((SeqCommunicado)commcado).cmdsStr.length; i++){
                  ((SeqCommunicado)commcado).cmdsStr[i] = ((SeqCommunicado)commcado).cmdsStr[i].replace("\"fh\":\"-\"", "\"fh\":" + fh);
                }
              }
            }
          }
          break;
        case "MESSAGE": if(outData[0].equals("NOSIM") || 
        outData[0].equals("ERROR") || 
        outData[0].equals("SESSEXPD")){

          callerAlive = false;
        }
      }
    }

    // The second phase handles output on the event thread, holding the same lock as the first
    // phase.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        synchronized(ZZAGENTdataLock){

          switch(cmdData[0]){
            case "FREE" :

              System.out.println(ZiZiUtils.getStringValue(outData, " ")); 
              break;

            case "DELETE" :
            case "ALLOCATE" :
            case "SUBMIT" :
            // If the output has a single line, a two-line reply is built instead: the command text
            // with a "completed with return code" message, then that line.
            case "EXEC" : if(webagtreq != null){
              if(outData.length > 1) webagtreq.response.append(webAppControl.processAgentResponse(outData, cmdData)); 
              else{
                String[] modoutData = {ZiZiUtils.getStringValue(cmdData, cmdData.length-1, " ") 
                    + "completed with return code: " + cmdRc, outData[0]};

                webagtreq.response.append(webAppControl.processAgentResponse(modoutData, cmdData)); 
              }
              webagtreq.unlockWaitUser();
            }
            else{

              System.out.println(ZiZiUtils.getStringValue(outData, " ")); 
            }
            break;
            case "DSBROWSE":
              // With dataAct 1, browse data is not passed on and the user stays blocked.
              if(dataAct == 1){
                break;
              }
              webagtreq.response.append(webAppControl.processAgentResponse(outData, cmdData));
              webagtreq.unlockWaitUser();
              break;
            // A successful SSID connect only logs, and "." logs that the connection closed and
            // unblocks. Any other result is appended, but the user is unblocked only when a
            // connect command fails with a return code above 4.
            case "EXECSQL":
              if(cmdData.length > 1){
                if(cmdData[1].startsWith("SSID:") && cmdRc == 0){
                  System.out.println("Connected to " + cmdData[1]);
                  break;
                }
                if(cmdData[1].equals(".")){
                  System.out.println("DB2 connection closed.");
                  webagtreq.unlockWaitUser();
                  break;
                }
              }
              webagtreq.response.append(webAppControl.processAgentResponse(outData, cmdData));
              if(cmdRc > 4 && cmdData[1].startsWith("SSID:")) webagtreq.unlockWaitUser();
              break;
            case "NODETSOCMD" :
              if(outData[0].indexOf("{\"TSO MESSAGE\":{") > -1){

                if(webagtreq != null){
                  // An empty respTarget or lockTarget matches every reply. Otherwise only the
                  // reply whose second token equals the target is appended, or releases the user.
                  if(webagtreq.respTarget.isEmpty() || cmdData[1].equals(webagtreq.respTarget)) webagtreq.response.append(webAppControl.processAgentResponse(outData, cmdData)); 
                  else{
                    System.out.println(ZiZiUtils.getStringValue(outData, " "));
                  }
                  if(webagtreq.lockTarget.isEmpty() || cmdData[1].equals(webagtreq.lockTarget)) webagtreq.unlockWaitUser(); 
                }
                else{

                  System.out.println(ZiZiUtils.getStringValue(outData, " "));
                }
              } 
              else{ if(webagtreq != null){
                webagtreq.response.append(webAppControl.processAgentResponse(outData, cmdData));
                webagtreq.unlockWaitUser();
              }
              else{

                System.out.println(ZiZiUtils.getStringValue(outData, " "));
              }
              } break;
            // With dataAct 1, the reply is only logged and the sender's write lock is released.
            // Otherwise the severity word becomes a return code (INFO 0, WARN 4, ERROR 8, anything
            // else 12), which is added as an extra command token.
            case "MESSAGE": if(dataAct == 1){
              System.out.println("RC : " + cmdRc);
              System.out.println(inDataStr);
              commcado.unlockWriteData(false);
              break;
            }
            else{ if(webagtreq != null){
              String cmdRcStr;
              if(outData[0].equals("INFO")) cmdRcStr = "0";
              else if(outData[0].equals("WARN")) cmdRcStr = "4";
              else if(outData[0].equals("ERROR")) cmdRcStr = "8";
              else cmdRcStr = "12";
              String[] modcmdData = Arrays.copyOf(cmdData, cmdData.length+1);
              modcmdData[modcmdData.length-1] = cmdRcStr;
              // The reply is reshaped into two elements: the lines from index 1 joined with
              // spaces, and the last line.
              String[] modoutData = {ZiZiUtils.getStringValue(outData, 1, outData.length-1, " "), outData[outData.length-1]};
              webagtreq.response.append(webAppControl.processAgentResponse(modoutData, modcmdData));
              webagtreq.unlockWaitUser();
            }
            }
            break;
            case "VSAM" :
              // In a multi-command sequence, an open reply is only logged, and close or closeall
              // logs and releases the user. Other results are appended without releasing, so the
              // user waits for the close.
              if(commcado instanceof SeqCommunicado && ((SeqCommunicado)commcado).cmdsStr.length > 1){
                if(outData[0].indexOf("{\"cmd\":\"open\",") > -1){
                  System.out.println(outData[0]);
                  break;
                }
                else
                  if((outData[0].indexOf("{\"cmd\":\"close\",") > -1) || (outData[0].indexOf("{\"cmd\":\"closeall\",") > -1)){
                    System.out.println(outData[0]);
                    webagtreq.unlockWaitUser(); 
                    break;
                  }
                webagtreq.response.append(webAppControl.processAgentResponse(outData, cmdData));
                break;
              }
              else{
                // replace non printable characters in error responses
                if(ZiZiUtils.getIntValueOrZero(ZiZiUtils.extractKeyedValue(outData[0], "\"rc\":", "}", true)) < 0){
                  boolean foundNonPrintable = false;
                  // US_ASCII encoding already turns unmappable characters into '?'. The loop also
                  // replaces control bytes below 32 and DEL (127).
                  final byte[] bytes = outData[0].getBytes(StandardCharsets.US_ASCII);
                  for(int i = 0; i < bytes.length; i++){
                    if(bytes[i] < 32 || bytes[i] > 126){
                      foundNonPrintable = true;
                      bytes[i] = '?';
                    }
                  }
                  if(foundNonPrintable) outData[0] = new String(bytes, StandardCharsets.US_ASCII);
                }
              }
              webagtreq.response.append(webAppControl.processAgentResponse(outData, cmdData));
              // A close reply ends a persistent session before the user is released.
              if(((outData[0].indexOf("{\"cmd\":\"close\",") > -1) || (outData[0].indexOf("{\"cmd\":\"closeall\",") > -1))
                  && commcado instanceof PersistCommunicado){
                ((PersistCommunicado)commcado).close();
              }
              webagtreq.unlockWaitUser();
              break;
            case "IMS" :
              if(commcado instanceof SeqCommunicado && ((SeqCommunicado)commcado).cmdsStr.length > 1){
                // In a sequence, apsb and commit are only logged, and term or tall releases the
                // user.
                if(outData[0].indexOf("{\"cmd\":\"apsb\",") > -1 || outData[0].indexOf("{\"cmd\":\"commit\",") > -1){
                  System.out.println(outData[0]);
                  break;
                }
                else
                  if((outData[0].indexOf("{\"cmd\":\"term\",") > -1) || (outData[0].indexOf("{\"cmd\":\"tall\",") > -1)){
                    System.out.println(outData[0]);
                    webagtreq.unlockWaitUser(); 
                    break;
                  }
                webagtreq.response.append(webAppControl.processAgentResponse(outData, cmdData));
                break;
              }
              else{
                // replace non printable characters in error responses
                if(ZiZiUtils.getIntValueOrZero(ZiZiUtils.extractKeyedValue(outData[0], "\"rc\":", "}", true)) < 0){
                  boolean foundNonPrintable = false;
                  final byte[] bytes = outData[0].getBytes(StandardCharsets.US_ASCII);
                  for(int i = 0; i < bytes.length; i++){
                    if(bytes[i] < 32 || bytes[i] > 126){
                      foundNonPrintable = true;
                      bytes[i] = '?';
                    }
                  }
                  if(foundNonPrintable) outData[0] = new String(bytes, StandardCharsets.US_ASCII);
                }
              }
              webagtreq.response.append(webAppControl.processAgentResponse(outData, cmdData));
              // A persistent IMS session is closed only when the term reply has a return code of 4
              // or less.
              if(((outData[0].indexOf("{\"cmd\":\"term\",") > -1) || (outData[0].indexOf("{\"cmd\":\"tall\",") > -1))
                  && ZiZiUtils.getIntValueOrZero(ZiZiUtils.extractKeyedValue(outData[0], "\"rc\":", "}", true)) <= 4
                  && commcado instanceof PersistCommunicado){
                ((PersistCommunicado)commcado).close();
              }
              webagtreq.unlockWaitUser();
              break;
            // Any other verb is appended and released only when a web request exists; otherwise
            // the reply is dropped silently.
            default: if(webagtreq != null){
              webagtreq.response.append(webAppControl.processAgentResponse(outData, cmdData)); 
              webagtreq.unlockWaitUser();
            }
          }
        }}});

    return callerAlive;
  }
}
