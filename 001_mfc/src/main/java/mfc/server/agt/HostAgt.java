/*
 * Serves mainframe data requests for an agent front end. Each typed request becomes agent calls on
 * an MFCapp connection: TSO commands, SQL, VSAM and IMS calls, generated batch jobs and FTP
 * transfers. The replies are wrapped in a hand-built JSON envelope. Bulk Db2 and VSAM reads run a
 * job that unloads into a temporary data set named from the current time, fetch it into a local
 * folder or into the JSON reply, then delete it. Every entry point calls activityCheck first; it
 * rebuilds the connection after twenty idle minutes or once lastTimems is 0, and that reset plus a
 * recursive call is how each method retries after a lost session. VSAM and IMS command connections
 * persist across calls in vsamagtreq and imsagtreq, and newInst must run iHostAgt before initAgt
 * so the connection exists before copybook libraries are allocated.
 */
package mfc.server.agt;

import com.fasterxml.jackson.databind.DeserializationFeature;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;

import mfc.MFCapp;
import mfc.constants.HVTCLN1;
import mfc.constants.HVTUNLD1;
import mfc.constants.HVTUNLDN;
import mfc.constants.HVTVSLD1;
import mfc.constants.ZiZiConstants;
import mfc.control.objects.Db2MetaObject;
import mfc.control.objects.WebAgentRequest;
import mfc.json.AgtConfig;
import mfc.json.CmdResp;
import mfc.json.FileRequest;
import mfc.json.ImsRequest;
import mfc.json.Pipe;
import mfc.json.Response;
import mfc.json.RowsStrArr;
import mfc.json.SdsfRequest;
import mfc.json.ServiceRequest;
import mfc.json.SqlRequest;
import mfc.json.TsoRequest;
import mfc.json.VsamRequest;
import mfc.json.ZdataRequest;
import mfc.server.constants.MfcConstants;
import mfc.server.util.SpringUtil;
import mfc.utils.ZiZiUtils;

/**
 * Every public entry point answers with a JSON object that opens with rc 200 and agentVersion and
 * names its payload under respobj. Failures are reported inside that payload, as a message array,
 * an rc or a sqlcode, not through the outer rc. The one exception is the fixed rc 500 reply used
 * when a VSAM or IMS command throws.
 */
public class HostAgt extends MfcAgt {

    /**
     * Bean name looked up by newInst, so each call receives the bean the Spring context manages
     * under this name, and the static field below is overwritten with it.
     */
    private static String SESSION_NAME  = "hostAgt";
    /**
     * Holds whichever instance newInst configured last; nothing else in this class reads it.
     */
    private static HostAgt hostagt = null;

    /**
     * Appended after the caller's filter text to end each generated unload SELECT, both in the
     * single-table read and in every SELECT of a pipe.
     */
    private static String DB2HVT_SQL_TERMINATOR = ";";
    /**
     * Db2 column types that take the hex path, stored as angle-bracket tokens. A type is tested
     * with contains on "<" + type + ">", so VARG matches only <VARG> and a shorter type such as
     * BIN matches nothing.
     */
    private static String DB2HVT_HEXFUNC_DATATYPES = "<VARBIN><BINARY><ROWID><VARG><GRAPHIC>";
    /**
     * Length limit for the HEX() function path in the unload SQL. A column that is forced to hex
     * and is shorter than 16352 is hex-encoded in SQL; a longer one falls through to a BLOB or
     * CLOB cast that the client decodes.
     */
    private static int DB2HVT_HEXFUNC_ARGMAXLEN = 16352;
    /**
     * Hex-path columns longer than 127, like the variable-length and binary types, get the
     * V-marked JSON opening or a CLOB(HEX()) cast instead of a plain quoted HEX() value.
     */
    private static int DB2HVT_HEXFUNC_CHARGMAXLEN = 127;
    /**
     * CHAR and VARCHAR columns longer than 255 are not wrapped in CHAR(). JSON output uses the
     * V-marked escaped form for them, while file output in the single-table read casts them to
     * CLOB.
     */
    private static int DB2HVT_CHAR_MAXLEN = 255;
    /**
     * Fallback and floor for the computed Db2 unload allocation: any estimate below 1000 is raised
     * to 1000, and the secondary amount is set to half of the primary when the request gives none.
     */
    private static int DB2HVT_DSNALLOC_DEFAULT = 1000;
    /**
     * Primary allocation for VSAM unloads when the request leaves either space amount at 0; the
     * secondary then becomes 500. The TSO path passes both values to SPACE(...) CYL.
     */
    private static int VSAMHVT_DSNALLOC_DEFAULT = 1000;
    /**
     * Divisor applied to the SPCKB figure read from SYSIBM.SYSTABLES when estimating how much
     * space a Db2 unload needs.
     */
    private static int DB2HVT_DSNALLOC_KBPERCYL = 720;
    /**
     * Final divisor in the allocation estimate, applied before the result is rounded up to the
     * next thousand.
     */
    private static int DB2HVT_DSNALLOC_CALCOFFS1 = 4;
    /**
     * Builds the temporary unload data set name from the current time, down to milliseconds. The
     * quoted parts are literal text, and the letters between them are the month, day, hour,
     * minute, second and millisecond fields.
     */
    private final static SimpleDateFormat dsnDateTimeFormat =
            new SimpleDateFormat("'UNLOAD.M'MM'D'dd'.H'HH'M'mm'.S'ss'M'S");
    /**
     * Same time fields as the data set name but without the UNLOAD prefix. It is appended to
     * default local file names, so downloads of one source made at different times get different
     * names.
     */
    private final static SimpleDateFormat fileDateTimeFormat =
            new SimpleDateFormat("'.M'MM'D'dd'.H'HH'M'mm'.S'ss'M'S");
    /**
     * Timestamp format for the job-submission log lines printed by cicsInfo and imsHVTiJclExec; it
     * is public so other code can log in the same layout.
     */
    public final static SimpleDateFormat logDateTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Fragments from which every reply is concatenated by hand. The SP variants carry a space
     * inside the bracket and are used where a spaced layout is emitted.
     */
    private final static String OBJSTA_JSONTAG = "{";
    private final static String OBJSTASP_JSONTAG = "{ ";
    private final static String OBJEND_JSONTAG = "}";
    private final static String OBJENDSP_JSONTAG = " }";
    private final static String ARRSTA_JSONTAG = "[";
    private final static String ARRSTASP_JSONTAG = "[ ";
    private final static String ARREND_JSONTAG = "]";
    private final static String ARRENDSP_JSONTAG = " ]";
    private final static String QUOTE_JSONTAG = "\"";
    private final static String COLON_JSONTAG = ":";
    private final static String COLONSP_JSONTAG = " : ";
    private final static String COMMA_JSONTAG = ",";
    private final static String COMMASP_JSONTAG = ", ";
    private final static String SPC = " ";

    /**
     * Markers searched for in agent and job replies. A reply that starts with this one is a
     * successful unload. vsamHVT builds a message of this shape itself on its TSO path, so both
     * unload paths pass the same test.
     */
    private final static String TARGET_HVT_OK = "\"UNLOAD COMPLETE.";
    /**
     * Appears in a Db2 unload reply when the output data set is busy; db2Read then waits 3 seconds
     * and tries the whole read again.
     */
    private final static String TARGET_HVT_RESINUSE = " NOT ALLOCATED, FILE IN USE";
    /**
     * Appears when a polled job-output data set does not exist; polling stops and an rc 8 error
     * object replaces the reply.
     */
    private final static String TARGET_HVT_DSNNOTFOUND = " DATASET NOT FOUND";
    /**
     * An empty data array in a polled IMS job output; imsHVTiJclExec treats it the same way as a
     * missing data set.
     */
    private final static String TARGET_HVT_DSNEMPTY = "\"data\": [],";
    /**
     * Returned by a member listing of a VSAM data set; fileList then hands the request to vsamInfo
     * instead.
     */
    private final static String TARGET_FILEINFO_VSAMNOSUPP = "VSAM DATA SETS ARE NOT SUPPORTED";
    /**
     * Opening of the message produced when a download target resolves outside its folder. Callers
     * test startsWith on it to report rc 8.
     */
    private final static String TARGET_FILEREAD_FTPERROR = "\"ERROR\",";
    /**
     * Catalog reply for an entry that is not VSAM; vsamInfo then hands the request back to
     * fileList.
     */
    private final static String TARGET_VSAMINFO_NOTVSAM = "NOT A REQUESTED TYPE";
    /**
     * Reply openings that vsamRead, imsRead, vsamCmd and imsCmd treat as a broken exchange: the
     * connection is reset and the call repeated, or for commands that cannot be replayed a
     * re-issue message is returned.
     */
    private final static String TARGET_DODGYERR1 = "{PATH";
    private final static String TARGET_VSAM_DODGYERR1 = "{PATH=VSAM,CMD=";
    private final static String TARGET_IMS_DODGYERR1 = "{PATH=IMS,CMD=";
    /**
     * Text in an SQL reply when the row limit cut off rows; db2Sql swaps it for
     * SQL_MAXLINES_UPDATE_MSG1, which adds advice to use the read service.
     */
    private final static String TARGET_SQL_MAXLINES =" exceeded. Subsequent rows discarded";
    /**
     * Boundary between the result objects of several SQL statements run in one call; db2Sql turns
     * that series into a JSON array.
     */
    private final static String TARGET_SQL_PIPETOKEN = "}}{\"sqlresp\":{";
    /**
     * Unsupported-function replies. The first makes tsoCmd retry with cmdversion 2. Either one
     * makes vsamHVT switch to its TSO command path.
     */
    private final static String TARGET_TSO_UNSUPPFUNC =
            "IKJ79204I You attempted to run an unsupported function in a dynamic TSO Environment.";
    private final static String TARGET_TSO_UNSUPPAUTHFUNC =
            "IKJ56652I You attempted to run an authorized command or program.  " +
                    "This is not supported under the Dynamic TSO Environment.";
    /**
     * Connection failure text; vsamHVT returns a reply containing it at once, with no unload
     * result.
     */
    private final static String TARGET_CONNEXCEPTION = "Exception connecting to MFC Agent";
    /**
     * IMS reply treated like a broken connection: imsRead always retries, while imsCmd retries
     * only APSB.
     */
    private final static String TARGET_MR1063 = "MR1063 Target task inactive";
    /**
     * Reply text on the TSO path of a VSAM unload when a command prompted for input; reported as
     * RC 12 with TSOV2ERR_VSAMHVT_MSG1.
     */
    private final static String TARGET_TSOV2_PROMPTINGERR = "*** PROMPTING NOT YET SUPPORTED ***";
    /**
     * The two lost-session markers every method checks. Either one makes the method reset
     * lastTimems to 0 and call itself again. For VSAM and IMS commands other than OPEN and APSB, a
     * re-issue message is returned instead.
     */
    private final static String TARGET_MSG_SESSEXPD =
            "\"message\": [\"Invalid token. Session is now scheduled for termination. \"]";
    private final static String TARGET_MSG_M00805STUB =
            "\"message\": [\"M00805 Session for user";
    /**
     * Start of a reply that is only a message array; vsamInfo combines it with
     * TARGET_VSAMINFO_NOTVSAM to detect a non-VSAM entry.
     */
    private final static String TARGET_MSG_MESSAGEARRSTUB = "\"message\": [\"";
    /**
     * A cmdresp label marks a reply the agent already wrapped. Most methods pass it through,
     * renaming the label to their own payload label.
     */
    private final static String TARGET_MSG_CMDRESPSTUB = "\"cmdresp\":";
    private final static String CMDRESP_JSONLABEL = "\"cmdresp\"";
    private final static String SQLRESP_JSONLABEL = "\"sqlresp\"";
    private final static String VSAMRESP_JSONLABEL = "\"vsamresp\"";
    private final static String IMSRESP_JSONLABEL = "\"imsresp\"";
    private final static String MESSAGE_JSONLABEL = "\"message\"";
    private final static String RC_JSONLABEL = "\"rc\"";
    private final static String RESPOBJ_JSONLABEL = "\"respobj\"";
    /**
     * Envelope opening that ends in a comma, so the respobj label or the payload can follow
     * directly. OK200_RESP_STUB2 omits the comma for replies with nothing after it.
     */
    private final static String OK200_RESP_STUB =
            " \"rc\" : 200, \"agentVersion\" : \"ON-DEMAND\", ";
    private final static String OK200_RESP_STUB2 =
            " \"rc\" : 200, \"agentVersion\" : \"ON-DEMAND\"";
    /**
     * Returned when a VSAM or IMS command throws while being serialised or sent.
     */
    private final static String EXCEPTION_RESP_JSON =
            "{ \"rc\" : 500, \"message\" : [ \"Web service exception.\" ] }";
    private final static String SESSEXPD_RETRYING_MSG1 =
            "Session token is no longer valid due to service agent recycle.  Session has been reset.  Retrying command...";
    /**
     * Returned instead of retrying when the VSAM session was lost during a command other than
     * OPEN; the text asks the caller to reopen the file and repeat the commands.
     */
    private final static String SESSEXPD_VSAMCMD_MSG1 =
            "Session token is no longer valid due to service agent recycle.  " +
                    "Session now reset, and request VSAM file session closed.  " +
                    "Please re-issue VSAM open and subsequent VSAM commands you were attempting before the service was recycled.";
    private final static String SESSEXPD_IMSCMD_MSG1 =
            "Session token is no longer valid due to service agent recycle.  " +
                    "Session now reset, and PSB deallocated.  " +
                    "Please re-issue APSB command and subsequent IMS commands you were attempting before the service was recycled.";
    /**
     * Returned by imsCmd when the session or connection was lost on a command other than APSB.
     */
    private final static String SESSEXPD_IMSCMD_MSG2 =
            "Session token is no longer valid due to service agent recycle.  " +
                    "Session now reset.  " +
                    "Please re-issue IMS commands you were attempting before the service was recycled.";
    private final static String TSOV2ERR_VSAMHVT_MSG1 =
            "Exception in TSO SERVICES while attempting to unload requested VSAM file.  Ensure you have specified a valid VSAM file in your request input field.";
    private final static String RESINUSE_RETRYING_MSG1 =
            "Resource in use.  Retrying...";
    /**
     * Replacement text for TARGET_SQL_MAXLINES in db2Sql; it keeps the leading " exceeded." so the
     * sentence still reads on from the agent's text.
     */
    private final static String SQL_MAXLINES_UPDATE_MSG1 =
            " exceeded. Subsequent rows discarded. Use Read service for large volume queries.";
    /**
     * vsamHVT puts these around the REPRO record count so the TSO path yields a message starting
     * with TARGET_HVT_OK. For example, 1200 records gives "UNLOAD COMPLETE. Unloaded 1200
     * records.".
     */
    private final static String HVTOK_START_MSG1 = "\"UNLOAD COMPLETE. Unloaded ";
    private final static String HVTOK_END_MSG1 = " records.\"";

    private Map<String, ArrayList<String>> pcblistMap;
    /**
     * Cache from DBD name to PCB name, filled by imsPcbList. A null value records a DBD for which
     * no PCB name was found, so that DBD is skipped without another job. Only iHostAgt clears it,
     * so it survives the reconnects done by activityCheck.
     */
    private Map<String, String> dbd2pcbMap;

    /**
     * Connection that every WebAgentRequest is built on. activityCheck may replace it, so each
     * method creates its requests after calling activityCheck.
     */
    private MFCapp mfcApp;
    /**
     * Time of the last activityCheck in milliseconds. Setting it to 0 makes the next activityCheck
     * rebuild mfcApp, which is how retries after a lost session get a fresh connection.
     */
    private long lastTimems;
    /**
     * Host, credentials, Db2, IMS and job card settings used throughout; replaced by iHostAgt and
     * by config().
     */
    private AgtConfig config;
    /**
     * Kept between vsamCmd calls so that a VSAM file opened by one command stays usable by the
     * next. It is recreated when its connection is missing or closed.
     */
    private WebAgentRequest vsamagtreq;
    /**
     * Kept between imsCmd calls in the same way. It also stores a handle per PSB through putHid
     * and getHid.
     */
    private WebAgentRequest imsagtreq;
    /**
     * Set once a VSAM unload reports an unsupported TSO function; unloads then take the TSO REPRO
     * path. initAgt resets it to false, so every reconnect tries the job path again first.
     */
    private boolean vsamhvt_requires_TSOV2;
	/**
	 * Source of the five-digit numbers in the DD names used on the TSO unload path.
	 */
	private Random randinstobj = new Random();

    /**
     * Fetches the managed bean, configures it and opens its connection. iHostAgt must run before
     * initAgt, because initAgt allocates copybook libraries on the MFCapp that iHostAgt creates.
     */
    public static HostAgt newInst(AgtConfig config) {
        hostagt = (HostAgt) SpringUtil.getBean(SESSION_NAME);
        hostagt.iHostAgt(config);
        hostagt.initAgt();
        return hostagt;
    }


    public void iHostAgt(AgtConfig config) {
        // A default job card is filled in only when neither the current config nor the new one
        // supplies one.
        if ((this.config==null || this.config.jcljobcard==null) && config.jcljobcard==null) {
            config.jcljobcard = "JOB ,,NOTIFY=&SYSUID";
        }
        this.config = config;
        pcblistMap = new HashMap<String, ArrayList<String>>();
        dbd2pcbMap = new HashMap<String, String>();
        // Replies parsed into Response, RowsStrArr and CmdResp may carry fields those classes
        // lack; this setting keeps Jackson from rejecting them.
        objMap.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Starts the idle clock now, so the first activityCheck does not rebuild the connection
        // that is opened just below.
        lastTimems = new Date().getTime();
        // Argument order is host, port, user, password, FTP port; activityCheck builds its
        // replacement connection with the same order.
        mfcApp = new MFCapp(new String[]{
                this.config.ondemand_host,
                this.config.ondemand_port,
                this.config.tsouser,
                this.config.tsopass,
                this.config.ondemand_ftpport
        });
    }


    public void initAgt() {
        // Skipped when no copybook libraries are configured or the array is empty.
        if (config.copybooklibs!=null && config.copybooklibs.length>0) {
            mfcApp.allocCpyBksIntTSOV1(config.copybooklibs);
        }
        vsamhvt_requires_TSOV2 = false;
    }


    /*=====================================================*
     *
     * config
     *
     *=====================================================*/

    @Override
    public String config(AgtConfig config) {
        // Stores the config through AgtConfigs and reads it back. It then zeroes lastTimems, so
        // activityCheck reconnects at once with the new host and credentials before the
        // confirmation is returned.
        AgtConfigs.setConfig(config);
        this.config = AgtConfigs.getConfig();
        lastTimems = 0;
        activityCheck();
        return "{" +
                OK200_RESP_STUB +
                MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                "Config updated." +
                QUOTE_JSONTAG + ARREND_JSONTAG +
                OBJEND_JSONTAG;
    }


    /*=====================================================*
     *
     * fileRead
     *
     *=====================================================*/

    @Override
    public String fileRead(ZdataRequest request) {

        // Runs first, so the agent request built below sits on a live connection.
        activityCheck();

        String filesuffix = fileDateTimeFormat.format(new Date());
        String outext = "";
        String targetjsonstub = "";
        String targetfileflags = "";

        // In sandbox API mode any non-empty target folder is replaced by the configured sandbox
        // folder and link, so callers cannot choose where files land. An empty folder stays empty,
        // and the request goes on as JSON or is refused later.
        if (AgtConfigs.getMode().indexOf("<MFCSANDBOX_API>") > -1) {
            if (!request.out.target.folder.isEmpty())
                request.out.target.folder = "sandbox";
            if (request.out.target.folder.equalsIgnoreCase("sandbox")) {
                request.out.target.folder = AgtConfigs.getMfcsboxfolder();
                request.out.target.link = AgtConfigs.getMfcsboxlink();
            }
        }

        // Link defaults to the folder. The folder is where the file is written; the link prefixes
        // the file path reported back.
        if (request.out.target.link.isEmpty())
            request.out.target.link = request.out.target.folder;
        // A target folder wins over JSON output. File output with no format flag defaults to text.
        if (request.out.json && !request.out.target.folder.isEmpty())
            request.out.json = false;
        if (!request.out.json && !request.out.target.binfile && !request.out.target.txtfile)
            request.out.target.txtfile = true;
        // Flag fragments echoed in the target object; with only txtfile set this gives
        // "txtfile":true followed by a comma.
        targetfileflags =
                (request.out.target.binfile ? QUOTE_JSONTAG + "binfile" + QUOTE_JSONTAG + COLON_JSONTAG + request.out.target.binfile + COMMA_JSONTAG : "") +
                        (request.out.target.txtfile ? QUOTE_JSONTAG + "txtfile" + QUOTE_JSONTAG + COLON_JSONTAG + request.out.target.txtfile + COMMA_JSONTAG : "");
        // Target object with an empty file name, used only in the early error replies. JSON output
        // gets no target object.
        targetjsonstub = (request.out.json ? "" :
                QUOTE_JSONTAG + "target" + QUOTE_JSONTAG + COLON_JSONTAG + OBJSTA_JSONTAG +
                        QUOTE_JSONTAG + "folder" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.out.target.folder + QUOTE_JSONTAG + COMMA_JSONTAG +
                        targetfileflags +
                        QUOTE_JSONTAG + "file" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + QUOTE_JSONTAG +
                        OBJEND_JSONTAG + COMMA_JSONTAG);
        // When both flags are set the text extension wins, because it is assigned last.
        if (request.out.target.binfile)
            outext = ".bin";
        if (request.out.target.txtfile)
            outext = ".txt";

        if (request.in == null)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + CMDRESP_JSONLABEL + COMMA_JSONTAG +
                    CMDRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    targetjsonstub +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Input file required." +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;
        if (!request.out.json && request.out.target.folder.isEmpty())
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + CMDRESP_JSONLABEL + COMMA_JSONTAG +
                    CMDRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    targetjsonstub +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Target folder required." +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;

        // Normalises the name to single quotes: "A.B" and A.B both become 'A.B', and a name
        // already in single quotes is unchanged.
        if (request.in.startsWith("\""))
            request.in = "'" + request.in.substring(1);
        if (request.in.endsWith("\""))
            request.in = request.in.substring(0, request.in.length()-1) + "'";
        if (!request.in.startsWith("'"))
            request.in = "'" + request.in;
        if (!request.in.endsWith("'"))
            request.in = request.in + "'";
        // A trailing slash lets folder plus file name form a path; out and X.txt give out/X.txt.
        if (!request.out.target.folder.isEmpty() && !request.out.target.folder.endsWith("/"))
            request.out.target.folder += "/";
        if (!request.out.target.link.isEmpty() && !request.out.target.link.endsWith("/"))
            request.out.target.link += "/";
        
		// In MFC_IA mode a name containing either screening string from AgtConfigs is refused. The
		// test runs on the upper-cased name, so the match ignores case.
		String filein = request.in.toUpperCase(Locale.ENGLISH);
        if (AgtConfigs.getMode().indexOf("<MFC_IA>") > -1 &&
        		( filein.indexOf(AgtConfigs.getMFCSCRN1()) > -1 ||
        		  filein.indexOf(AgtConfigs.getMFCSCRN2()) > -1 ))
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + CMDRESP_JSONLABEL + COMMA_JSONTAG +
                    CMDRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    QUOTE_JSONTAG + "file" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.in + QUOTE_JSONTAG + COMMA_JSONTAG +
                    targetjsonstub +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Insufficient authority to process request." + QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;

        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);
        // JSON output reads the data set through the agent and embeds its reply as is; file output
        // downloads it by FTP instead.
        if (request.out.json) {
            String cmdresp = agtreq.fileRead(request.in);
            // Lost session: zeroing lastTimems makes the recursive call reconnect first. The
            // recursion repeats for as long as the reply carries either marker.
            if (cmdresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                    cmdresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
                System.out.println(SESSEXPD_RETRYING_MSG1);
                lastTimems = 0;
                return fileRead(request);
            }
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + CMDRESP_JSONLABEL + COMMA_JSONTAG +
                    cmdresp +
                    OBJEND_JSONTAG;
        }

        // The default file name strips the quotes and turns member parentheses into underscores.
        // 'A.PDS(MEM)' becomes A.PDS_MEM_ followed by the time suffix and the extension.
        String tfile = !request.out.target.filename.isEmpty() ? request.out.target.filename :
                request.in.replace("'", "").replace('(','_').replace(')','_') + filesuffix + outext;

        // isInsideFolder rejects names that resolve outside the folder, such as ../x. The download
        // is then skipped and an error message takes its place.
        String ftpresp = isInsideFolder(request.out.target.folder, tfile) ?
                agtreq.ftpGet(request.in,
                        request.out.target.folder + tfile,
                        "",
                        request.out.target.binfile) :
                TARGET_FILEREAD_FTPERROR + "\"Invalid target file.\"";
        // rc is 8 when the download was skipped, else 0. Whatever the download returned goes into
        // the message array.
        return "{" +
                OK200_RESP_STUB +
                RESPOBJ_JSONLABEL + ": " + CMDRESP_JSONLABEL + COMMA_JSONTAG +
                CMDRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                QUOTE_JSONTAG + "file" + QUOTE_JSONTAG + COLON_JSONTAG + "\"" + request.in + "\"" + COMMA_JSONTAG +
                QUOTE_JSONTAG + "target" + QUOTE_JSONTAG + COLON_JSONTAG + OBJSTA_JSONTAG +
                QUOTE_JSONTAG + "folder" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.out.target.folder + QUOTE_JSONTAG + COMMA_JSONTAG +
                targetfileflags +
                QUOTE_JSONTAG + "file" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.out.target.link + tfile + QUOTE_JSONTAG +
                OBJEND_JSONTAG + COMMA_JSONTAG +
                MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + ftpresp + ARREND_JSONTAG + COMMA_JSONTAG +
                RC_JSONLABEL + COLON_JSONTAG + (ftpresp.startsWith(TARGET_FILEREAD_FTPERROR)?"8":"0") +
                OBJEND_JSONTAG +
                OBJEND_JSONTAG;
    }


    /*=====================================================*
     *
     * vsamRead
     *
     *=====================================================*/

    @Override
    public String vsamRead(ZdataRequest request) {

        // A target folder means a bulk unload to a file, handled by vsamHVT. Only JSON reads go
        // through the record-level agent calls below.
        if (!request.out.target.folder.isEmpty())
            return vsamHVT(request);
        activityCheck();
        String agtcmd = "";
        String copyb = "";
        String metad = "";
        String recfmt = "";
        String reckey = "";

        if (request.in == null)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                    VSAMRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Input VSAM file required." +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;
        // Optional fields are built as comma-prefixed fragments, so each can be dropped into the
        // read command without separator checks; an empty fragment adds nothing.
        if (request.format.recordformat != null)
            recfmt = COMMA_JSONTAG + "\"recfmt\"" + COLON_JSONTAG + "\"" + request.format.recordformat + "\"";
        if (request.format.copybook != null) {
            copyb = COMMA_JSONTAG + "\"copyb\"" + COLON_JSONTAG + "\"" + request.format.copybook + "\"";
            metad = COMMA_JSONTAG + "\"datatype\"" + COLON_JSONTAG + "\"" + request.format.datatype + "\"";
        }
        // A record key takes precedence over an RBA, and keyfmt is only sent together with a key.
        if (request.filter.recordkey != null) {
            reckey = COMMA_JSONTAG + "\"key\"" + COLON_JSONTAG + "\"" + request.filter.recordkey + "\"";
            if (request.filter.recordkeyformat != null)
                reckey += COMMA_JSONTAG + "\"keyfmt\"" + COLON_JSONTAG + "\"" + request.filter.recordkeyformat + "\"";
        } else if (request.filter.recordrba != null)
            reckey = COMMA_JSONTAG + "\"rba\"" + COLON_JSONTAG + "\"" + request.filter.recordrba + "\"";

        // Open, read and close piped as one agent request
        agtcmd = "{" + "\"cmd\"" + ":" + "\"open\"" + COMMA_JSONTAG +
                "\"dsn\"" + ":" + "\"" + request.in + "\"" + COMMA_JSONTAG +
                "\"mode\"" + ":" + "\"rb,type=record\"" +
                OBJEND_JSONTAG +
                ";" +
                "{" + "\"cmd\"" + ":" + "\"read\"" + COMMA_JSONTAG +
                "\"fh\"" + ":" + "\"-\"" + COMMA_JSONTAG +
                "\"count\"" + ":" + request.filter.recordcount + reckey + recfmt + copyb + metad +
                OBJEND_JSONTAG +
                ";" +
                "{" + "\"cmd\"" + ":" + "\"close\"" + COMMA_JSONTAG +
                "\"fh\"" + ":" + "\"-\"" +
                OBJEND_JSONTAG;

        // A fresh request per call. Unlike vsamCmd, this read opens, reads and closes within one
        // exchange, so nothing needs to persist.
        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);
        // The reply is trimmed so the startsWith tests and substring(1) below see its first real
        // character.
        String vsamresp = agtreq.runVSAM(agtcmd).trim();
        if (vsamresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                vsamresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
            System.out.println(SESSEXPD_RETRYING_MSG1);
            lastTimems = 0;
            return vsamRead(request);
        }
        // A reply opening with the VSAM path marker is treated as a broken exchange and retried
        // after a reconnect, like a lost session.
        if (vsamresp.startsWith(TARGET_VSAM_DODGYERR1)) {
            System.out.println(TARGET_VSAM_DODGYERR1);
            lastTimems = 0;
            return vsamRead(request);
        }
        // Replies already labelled cmdresp are passed through under the vsamresp label.
        if (vsamresp.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                    vsamresp.replace(CMDRESP_JSONLABEL, VSAMRESP_JSONLABEL) +
                    OBJEND_JSONTAG;
        // Otherwise the agent reply is a JSON object; its opening brace is dropped so its fields
        // continue the envelope.
        return "{" +
                OK200_RESP_STUB +
                RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                vsamresp.substring(1);
    }


    /**
     * Unloads a VSAM file to a temporary data set, downloads it in binary into the target folder
     * and deletes the temporary data set. The unload uses a generated job, or TSO ALLOCATE, REPRO
     * and FREE once vsamhvt_requires_TSOV2 is set. Both paths reduce their outcome to one message
     * string, msgjson, so the result checks below serve either path.
     */
    private String vsamHVT(ZdataRequest request) {

        activityCheck();

        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);

        Integer hvtoutdsnalloc = VSAMHVT_DSNALLOC_DEFAULT;
        String hvtdsn = dsnDateTimeFormat.format(new Date());
        // Unloads are always downloaded in binary, hence the fixed .bin extension.
        String filesuffix = fileDateTimeFormat.format(new Date()) + ".bin";
        String targetfile = "";
        String rowsjson = "";
        String msgjson = "";
        String tailjson = "";
        String targetjsonstub = "";

        if (AgtConfigs.getMode().indexOf("<MFCSANDBOX_API>") > -1) {
            if (!request.out.target.folder.isEmpty())
                request.out.target.folder = "sandbox";
            if (request.out.target.folder.equalsIgnoreCase("sandbox")) {
                request.out.target.folder = AgtConfigs.getMfcsboxfolder();
                request.out.target.link = AgtConfigs.getMfcsboxlink();
            }
        }

        if (request.out.target.link.isEmpty())
            request.out.target.link = request.out.target.folder;
        if (request.out.json && !request.out.target.folder.isEmpty())
            request.out.json = false;
        targetjsonstub = (request.out.json ? "" :
                QUOTE_JSONTAG + "target" + QUOTE_JSONTAG + COLON_JSONTAG + OBJSTA_JSONTAG +
                        QUOTE_JSONTAG + "folder" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.out.target.folder + QUOTE_JSONTAG + COMMA_JSONTAG +
                        QUOTE_JSONTAG + "file" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + QUOTE_JSONTAG +
                        OBJEND_JSONTAG + COMMA_JSONTAG);

        if (request.in == null)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                    VSAMRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    targetjsonstub +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Input VSAM file required." +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;
        if (!request.out.json && request.out.target.folder.isEmpty())
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                    VSAMRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    targetjsonstub +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Target folder required." +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;

        // One leading and one trailing quote of either kind are stripped, because both paths add
        // their own quoting: double quotes in the job template, single quotes in ALLOCATE.
        if (request.in.startsWith("\"") || request.in.startsWith("'"))
            request.in = request.in.substring(1);
        if (request.in.endsWith("\"") || request.in.endsWith("'"))
            request.in = request.in.substring(0, request.in.length()-1);
        if (!request.out.target.folder.isEmpty() && !request.out.target.folder.endsWith("/"))
            request.out.target.folder += "/";
        if (!request.out.target.link.isEmpty() && !request.out.target.link.endsWith("/"))
            request.out.target.link += "/";

		String filein = request.in.toUpperCase(Locale.ENGLISH);
        if (AgtConfigs.getMode().indexOf("<MFC_IA>") > -1 &&
        		( filein.indexOf(AgtConfigs.getMFCSCRN1()) > -1 ||
           		  filein.indexOf(AgtConfigs.getMFCSCRN2()) > -1 ))
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                    VSAMRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    QUOTE_JSONTAG + "file" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.in + QUOTE_JSONTAG + COMMA_JSONTAG +
                    targetjsonstub +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Insufficient authority to process request." + QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;

        // Either space amount left at 0 replaces both, giving 1000 primary and 500 secondary.
        if (request.options.spacealloc1 == 0 || request.options.spacealloc2 == 0) {
            request.options.spacealloc1 = hvtoutdsnalloc;
            request.options.spacealloc2 = hvtoutdsnalloc/2;
        }

        // Job path: fills the HVTVSLD1 template. Each placeholder is replaced only in the template
        // line at the same index; see hvtExec.
        if (!vsamhvt_requires_TSOV2)
            msgjson =
                    hvtExec(agtreq, HVTVSLD1.ZZAGENT_ZZI_CMD_HVTVSLD1_SRC,
                            new String[]{"<%HVTOUTDSN%>", "<%HVTOUTDSN_SPACEPRIM%>", "<%HVTOUTDSN_SPACESEC%>", "<%HVTOUTDSN_STORCLAS%>", "<%HVTINDSN%>"},
                            new String[]{"\"" + hvtdsn + "\"", "\"" + request.options.spacealloc1 + "\"", "\"" + request.options.spacealloc2 + "\"", "\"" + (request.options.storageclass != null ? "STORCLAS(" + request.options.storageclass + ") " : "") + "\"", "\"" + request.in + "\""});
        else {
            // DD names are Z, a number from 10000 to 99999 and VI or VO, so they are always eight
            // characters, e.g. Z10000VI.
            String zzddvsamin = "Z" + (randinstobj.nextInt(90000) + 10000) + "VI";
            String zzddvsamout = "Z" + (randinstobj.nextInt(90000) + 10000) + "VO";
            String[] tsocmdpipe = new String[]{
                    "ALLOCATE F(" + zzddvsamin + ") DATASET('" + request.in + "') SHR",
                    "ALLOCATE F(" + zzddvsamout + ") DATASET(" + hvtdsn + ") " +
                            "SPACE(" + request.options.spacealloc1 + "," + request.options.spacealloc2 + ") CYL " +
                            (request.options.storageclass != null ? "STORCLAS(" + request.options.storageclass + ") " : "") +
                            "DSORG(PS) RECFM(V) LRECL(32756) NEW RELEASE",
                    "REPRO IFILE(" + zzddvsamin + ") OFILE(" + zzddvsamout + ")",
                    "FREE F(" + zzddvsamin + "," + zzddvsamout + ")"};
            agtreq.respTarget = "REPRO";
            agtreq.lockTarget = "FREE";

            msgjson = agtreq.runTSO(tsocmdpipe);
            // LASTCC gives the REPRO return code, and the processed-records line gives the number
            // unloaded.
            String hvtrc = ZiZiUtils.extractKeyedValue(msgjson, "LASTCC=", "\"", true);
            String hvtunldRecs = ZiZiUtils.extractKeyedValue(msgjson, "NUMBER OF RECORDS PROCESSED WAS ", "\"", true);
            // A non-zero return code becomes "RC:n" followed by the DATA text of each TSO message
            // block, e.g. "RC:12","first line". The READY prompt entries are removed first.
            if (ZiZiUtils.isRealNumber(hvtrc) && !hvtrc.equals("0")) {
                msgjson = msgjson.replace(",\"DATA\":\"READY", "");
                StringBuilder newmsgjson = new StringBuilder();
                newmsgjson.append("\"RC:" + hvtrc + "\"");
                // Each pass cuts the string after the next six-character {"TSO  marker, so the
                // loop ends once no marker is left.
                while (msgjson.contains("{\"TSO ")) {
                    msgjson = msgjson.substring(msgjson.indexOf("{\"TSO ") + 6);
                    String msgline = ZiZiUtils.extractKeyedValue(msgjson, ",\"DATA\":", "}}", true);
                    if (!msgline.isEmpty())
                        newmsgjson.append("," + msgline);
                }
                msgjson = newmsgjson.toString();
            } else if (msgjson.indexOf(TARGET_TSOV2_PROMPTINGERR) > -1) {
                msgjson = "\"RC:12\",\"" + TSOV2ERR_VSAMHVT_MSG1 + "\"";
            } else if (ZiZiUtils.isRealNumber(hvtunldRecs)) {
                msgjson = HVTOK_START_MSG1 + hvtunldRecs + HVTOK_END_MSG1;
            } else {
                msgjson = msgjson.replace(",\"DATA\":\"READY", "");
                StringBuilder newmsgjson = new StringBuilder();
                while (msgjson.contains("{\"TSO ")) {
                    msgjson = msgjson.substring(msgjson.indexOf("{\"TSO ") + 6);
                    String msgline = ZiZiUtils.extractKeyedValue(msgjson, ",\"DATA\":", "}}", true);
                    if (!msgline.isEmpty()) {
                        if (newmsgjson.length() > 0)
                            newmsgjson.append(",");
                        newmsgjson.append(msgline);
                    }
                }
                msgjson = newmsgjson.toString();
            }

        }
        // Starts a new response buffer on agtreq before the checks and the FTP call that follow.
        agtreq.response = new StringBuilder();
        if (msgjson.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                msgjson.indexOf(TARGET_MSG_M00805STUB) > -1) {
            System.out.println(SESSEXPD_RETRYING_MSG1);
            lastTimems = 0;
            return vsamHVT(request);
        }
        // The job path is not allowed in this TSO environment. The flag is set and the unload
        // redone on the TSO path; the flag stays set until initAgt.
        if (msgjson.indexOf(TARGET_TSO_UNSUPPFUNC) > -1 ||
                msgjson.indexOf(TARGET_TSO_UNSUPPAUTHFUNC) > -1) {
            vsamhvt_requires_TSOV2 = true;
            return vsamHVT(request);
        }
        if (msgjson.indexOf(TARGET_CONNEXCEPTION) > -1)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                    msgjson.replace(CMDRESP_JSONLABEL, VSAMRESP_JSONLABEL) +
                    OBJEND_JSONTAG;

        // numrecs comes from the success message, and eof yes with rc 4 is reported for a
        // completed unload.
        if (msgjson.startsWith(TARGET_HVT_OK)) {
            tailjson = QUOTE_JSONTAG + "numrecs" + QUOTE_JSONTAG + COLON_JSONTAG + ZiZiUtils.extractKeyedValue(msgjson, "Unloaded ", " records", true) + COMMA_JSONTAG +
                    QUOTE_JSONTAG + "eof" + QUOTE_JSONTAG + COLON_JSONTAG + "\"yes\"" + COMMA_JSONTAG +
                    QUOTE_JSONTAG + "rc" + QUOTE_JSONTAG + COLON_JSONTAG + "4" + COMMA_JSONTAG;
            String tfile = !request.out.target.filename.isEmpty() ? request.out.target.filename :
                    request.in.replace("'", "").replace('(','_').replace(')','_') + filesuffix;
            String ftpresp = isInsideFolder(request.out.target.folder, tfile) ?
                    agtreq.ftpGet(
                    hvtdsn,
                    request.out.target.folder + tfile,
                    "",
                    true) :
                    TARGET_FILEREAD_FTPERROR + "\"Invalid target file.\"";
            agtreq.response = new StringBuilder();
            // A rejected target replaces the whole tail with rc 8, so numrecs and eof are left
            // out.
            if (ftpresp.startsWith(TARGET_FILEREAD_FTPERROR))
                tailjson = QUOTE_JSONTAG + "rc" + QUOTE_JSONTAG + COLON_JSONTAG + "8" + COMMA_JSONTAG;
            targetfile = request.out.target.link + tfile;
            msgjson += COMMA_JSONTAG + ftpresp;
        }
        else {
            // Failure: rc is the number after "RC:, or 12 when none was reported.
            String retcode = ZiZiUtils.extractKeyedValue(msgjson, "\"RC:", "\"", true);
            tailjson = QUOTE_JSONTAG + "rc" + QUOTE_JSONTAG + COLON_JSONTAG + (retcode.isEmpty()?"12":retcode) + COMMA_JSONTAG;
        }

        // The temporary data set is deleted on every path that gets this far, success or failure.
        mfcApp.delDsnIntTSOV1(hvtdsn);

        return "{" +
                OK200_RESP_STUB +
                RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                VSAMRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                QUOTE_JSONTAG + "cmd" + QUOTE_JSONTAG + ": " + QUOTE_JSONTAG + "read" + QUOTE_JSONTAG + COMMA_JSONTAG +
                QUOTE_JSONTAG + "file" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.in + QUOTE_JSONTAG + COMMA_JSONTAG +
                (request.out.json ? (QUOTE_JSONTAG + "data" + QUOTE_JSONTAG + COLON_JSONTAG + ARRSTA_JSONTAG + rowsjson + ARREND_JSONTAG + COMMA_JSONTAG) :
                        (QUOTE_JSONTAG + "target" + QUOTE_JSONTAG + COLON_JSONTAG + OBJSTA_JSONTAG +
                                QUOTE_JSONTAG + "folder" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.out.target.folder + QUOTE_JSONTAG + COMMA_JSONTAG +
                                QUOTE_JSONTAG + "file" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + targetfile + QUOTE_JSONTAG +
                                OBJEND_JSONTAG + COMMA_JSONTAG)) +
                tailjson +
                MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + msgjson + ARREND_JSONTAG +
                OBJEND_JSONTAG +
                OBJEND_JSONTAG;
    }


    /*=====================================================*
     *
     * imsRead
     *
     *=====================================================*/

    @Override
    public String imsRead(ZdataRequest request) {

        // Reads IMS segments in one piped exchange and returns them as JSON or writes them one per
        // line to a local file.
        activityCheck();
        String filesuffix = fileDateTimeFormat.format(new Date());
        String outext = "";
        String targetjsonstub = "";
        String targetfileflags = "";
        String agtcmd = "";
        String copyb = "";
        String metad = "";
        String recfmt = "";
        String ssaflt = "";

        // Request values win over config for the IMS system and the PSB.
        String imsid = request.imsid != null ? request.imsid : config.imsid;
        String imspsb = request.psb != null ? request.psb : config.imspsb;

        if (AgtConfigs.getMode().indexOf("<MFCSANDBOX_API>") > -1) {
            if (!request.out.target.folder.isEmpty())
                request.out.target.folder = "sandbox";
            if (request.out.target.folder.equalsIgnoreCase("sandbox")) {
                request.out.target.folder = AgtConfigs.getMfcsboxfolder();
                request.out.target.link = AgtConfigs.getMfcsboxlink();
            }
        }

        if (request.out.target.link.isEmpty())
            request.out.target.link = request.out.target.folder;
        if (request.out.json && !request.out.target.folder.isEmpty())
            request.out.json = false;
        if (!request.out.json && !request.out.target.binfile && !request.out.target.txtfile)
            request.out.target.txtfile = true;
        targetfileflags =
                (request.out.target.binfile ? QUOTE_JSONTAG + "binfile" + QUOTE_JSONTAG + COLON_JSONTAG + request.out.target.binfile + COMMA_JSONTAG : "") +
                        (request.out.target.txtfile ? QUOTE_JSONTAG + "txtfile" + QUOTE_JSONTAG + COLON_JSONTAG + request.out.target.txtfile + COMMA_JSONTAG : "");
        targetjsonstub = (request.out.json ? "" :
                QUOTE_JSONTAG + "target" + QUOTE_JSONTAG + COLON_JSONTAG + OBJSTA_JSONTAG +
                        QUOTE_JSONTAG + "folder" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.out.target.folder + QUOTE_JSONTAG + COMMA_JSONTAG +
                        targetfileflags +
                        QUOTE_JSONTAG + "file" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + QUOTE_JSONTAG +
                        OBJEND_JSONTAG + COMMA_JSONTAG);
        if (request.out.target.binfile)
            outext = ".bin";
        if (request.out.target.txtfile)
            outext = ".txt";

        // Same checks as fileRead; here request.in is the PCB name.
        if (request.in == null)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + IMSRESP_JSONLABEL + COMMA_JSONTAG +
                    IMSRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    targetjsonstub +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Input PCB name required." +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;
        if (!request.out.json && request.out.target.folder.isEmpty())
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + IMSRESP_JSONLABEL + COMMA_JSONTAG +
                    IMSRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    targetjsonstub +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Target folder required. " +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;

        // A trailing slash lets folder plus file name form a path.
        if (!request.out.target.folder.isEmpty() && !request.out.target.folder.endsWith("/"))
            request.out.target.folder += "/";
        if (!request.out.target.link.isEmpty() && !request.out.target.link.endsWith("/"))
            request.out.target.link += "/";

        if (request.format.recordformat != null)
            recfmt = COMMA_JSONTAG + "\"recfmt\"" + COLON_JSONTAG + "\"" + request.format.recordformat + "\"";
        if (request.format.copybook != null) {
            copyb = COMMA_JSONTAG + "\"copyb\"" + COLON_JSONTAG + "\"" + request.format.copybook + "\"";
            metad = COMMA_JSONTAG + "\"datatype\"" + COLON_JSONTAG + "\"" + request.format.datatype + "\"";
        }
        // Each SSA becomes a numbered field, so two entries give ssa1 and ssa2 in the gn command.
        if (request.filter.ssa != null) {
            for (int i = 0; i < request.filter.ssa.length; i++)
                ssaflt += COMMA_JSONTAG + "\"ssa" + (i+1) + "\"" + COLON_JSONTAG + "\"" + request.filter.ssa[i] + "\"";
        }
        // Allocate PSB, read, commit and terminate piped as one agent request
        agtcmd = "{" + "\"cmd\"" + ":" + "\"apsb\"" + COMMA_JSONTAG +
                "\"imsid\"" + ":" + "\"" + imsid + "\"" + COMMA_JSONTAG +
                "\"psb\"" + ":" + "\"" + imspsb + "\"" +
                OBJEND_JSONTAG +
                ";" +
                "{" + "\"cmd\"" + ":" + "\"gn\"" + COMMA_JSONTAG +
                "\"fh\"" + ":" + "\"-\"" + COMMA_JSONTAG +
                "\"count\"" + ":" + request.filter.recordcount + ssaflt + recfmt + copyb + metad + COMMA_JSONTAG +
                "\"pcb\"" + ":" + "\"" + request.in  + "\"" +
                OBJEND_JSONTAG +
                ";" +
                "{" + "\"cmd\"" + ":" + "\"commit\"" +
                OBJEND_JSONTAG +
                ";" +
                "{" + "\"cmd\"" + ":" + "\"term\"" + COMMA_JSONTAG +
                "\"imsid\"" + ":" + "\"" + imsid + "\"" +
                OBJEND_JSONTAG;

        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);
        // Retried after zeroing lastTimems on a lost session, on MR1063, and on any reply starting
        // {PATH.
        String imsresp = agtreq.runIMS(agtcmd).trim();
        if (imsresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                imsresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
            System.out.println(SESSEXPD_RETRYING_MSG1);
            lastTimems = 0;
            return imsRead(request);
        }
        if (imsresp.indexOf(TARGET_MR1063) > -1) {
            System.out.println(TARGET_MR1063);
            lastTimems = 0;
            return imsRead(request);
        }
        if (imsresp.startsWith(TARGET_DODGYERR1)) {
            System.out.println(TARGET_DODGYERR1);
            lastTimems = 0;
            return imsRead(request);
        }
        // Replies already labelled cmdresp are passed through under the imsresp label.
        if (imsresp.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + IMSRESP_JSONLABEL + COMMA_JSONTAG +
                    imsresp.replace(CMDRESP_JSONLABEL, IMSRESP_JSONLABEL) +
                    OBJEND_JSONTAG;
        // JSON output returns the agent reply as is; file output writes its data lines below.
        if (request.out.json)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + IMSRESP_JSONLABEL + COMMA_JSONTAG +
                    imsresp.substring(1);

        // The default file name follows the same rules as in fileRead, using the PCB name.
        String tfile = !request.out.target.filename.isEmpty() ? request.out.target.filename :
                request.in.replace("'", "").replace('(','_').replace(')','_') + filesuffix + outext;
        BufferedWriter out = null;
        // Each data entry is written on its own line. The text between "data":[" and "] is split
        // on ",", so ["A","B"] gives lines A and B. A folder escape is thrown as an IOException,
        // so it returns through the same rc 8 reply.
        try {
            if (!isInsideFolder(request.out.target.folder, tfile))
                throw new IOException("Invalid target file: " + tfile);
            out = new BufferedWriter(
                    new FileWriter(
                            request.out.target.folder + tfile));
            String[] outdata = ZiZiUtils.extractKeyedValue(imsresp, "\"data\":[\"", "\"]", true).split("\",\"");
            for (int i = 0; i < outdata.length; i++) {
                out.write(outdata[i]);
                out.newLine();
            }
            out.close();
        }
        catch(Exception e) {
            System.out.println("Write Exception: " + e);
            if (out != null) try { out.close(); } catch (IOException ce) { }
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + IMSRESP_JSONLABEL + COMMA_JSONTAG +
                    IMSRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    targetjsonstub +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Write Exception: " + e.getMessage() +
                    QUOTE_JSONTAG + ARREND_JSONTAG + COMMA_JSONTAG +
                    RC_JSONLABEL + COLON_JSONTAG + "8" +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;
        }

        // Insert targetJson and remove data object: {"data":["0","1","2"],"rc":0,"message":["M00808 Fetched 3 record(s).",
        int tok1 = imsresp.indexOf("\"data\":[\"");
        // Adding 3 skips the closing "], so tok2 lands on the field after the array.
        int tok2 = imsresp.indexOf("\"],", tok1) + 3;
        if (tok1 == -1)     // No data to remove, e.g. no record fetched: the target goes before the rc
            tok1 = tok2 = imsresp.indexOf("\"rc\":");
        // tok3 is the rc field after the data, where the target object is inserted.
        int tok3 = imsresp.indexOf("\"rc\":", tok2);
        // substring(1) drops the opening brace, which the envelope supplies. The data array is cut
        // out and the target object placed just before rc.
        String imsrespjson = imsresp.substring(1, tok1) +
                imsresp.substring(tok2, tok3) +
                QUOTE_JSONTAG + "target" + QUOTE_JSONTAG + COLON_JSONTAG + OBJSTA_JSONTAG +
                QUOTE_JSONTAG + "folder" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.out.target.folder + QUOTE_JSONTAG + COMMA_JSONTAG +
                targetfileflags +
                QUOTE_JSONTAG + "file" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.out.target.link + tfile + QUOTE_JSONTAG +
                OBJEND_JSONTAG + COMMA_JSONTAG +
                imsresp.substring(tok3);
        return "{" +
                OK200_RESP_STUB +
                RESPOBJ_JSONLABEL + ": " + IMSRESP_JSONLABEL + COMMA_JSONTAG +
                imsrespjson;
    }


    /*=====================================================*
     *
     * db2Read
     *
     *=====================================================*/

    @Override
    public String db2Read(ZdataRequest request) {

        // Unloads a Db2 table in one generated job. Column metadata and a size estimate come from
        // the catalog, each cached in db2MetaControl. A SELECT is built that formats every row as
        // text, the job writes the rows to a temporary data set, and that data set is fetched into
        // JSON rows or a local file and then deleted.
        activityCheck();

        Integer hvtoutdsnalloc = DB2HVT_DSNALLOC_DEFAULT;
        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);
        String hvtdsn = dsnDateTimeFormat.format(new Date());
        String filesuffix = fileDateTimeFormat.format(new Date());
        String targetfile = "";
        String rowsjson = "";
        String msgjson = "";
        String nosuppmsg = "";
        StringBuilder colsjson = new StringBuilder();
        StringBuilder hvtsql = new StringBuilder();
        String outext = "";
        String tailjson = "";
        String targetjsonstub = "";
        String targetfileflags = "";

        if (AgtConfigs.getMode().indexOf("<MFCSANDBOX_API>") > -1) {
            if (!request.out.target.folder.isEmpty())
                request.out.target.folder = "sandbox";
            if (request.out.target.folder.equalsIgnoreCase("sandbox")) {
                request.out.target.folder = AgtConfigs.getMfcsboxfolder();
                request.out.target.link = AgtConfigs.getMfcsboxlink();
            }
        }

        if (request.out.target.link.isEmpty())
            request.out.target.link = request.out.target.folder;
        if (request.out.json && !request.out.target.folder.isEmpty())
            request.out.json = false;
        // With no format flag file output defaults to CSV. When several flags are set, the
        // extension follows the last one assigned: csv over bin over dml over ddl.
        if (!request.out.json && !request.out.target.ddlfile && !request.out.target.dmlfile && !request.out.target.binfile && !request.out.target.csvfile)
            request.out.target.csvfile = true;
        targetfileflags =
                (request.out.target.ddlfile ? QUOTE_JSONTAG + "ddlfile" + QUOTE_JSONTAG + COLON_JSONTAG + request.out.target.ddlfile + COMMA_JSONTAG : "") +
                        (request.out.target.dmlfile ? QUOTE_JSONTAG + "dmlfile" + QUOTE_JSONTAG + COLON_JSONTAG + request.out.target.dmlfile + COMMA_JSONTAG : "") +
                        (request.out.target.binfile ? QUOTE_JSONTAG + "binfile" + QUOTE_JSONTAG + COLON_JSONTAG + request.out.target.binfile + COMMA_JSONTAG : "") +
                        (request.out.target.csvfile ? QUOTE_JSONTAG + "csvfile" + QUOTE_JSONTAG + COLON_JSONTAG + request.out.target.csvfile + COMMA_JSONTAG : "");
        targetjsonstub = (request.out.json ? "" :
                QUOTE_JSONTAG + "target" + QUOTE_JSONTAG + COLON_JSONTAG + OBJSTA_JSONTAG +
                        QUOTE_JSONTAG + "folder" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.out.target.folder + QUOTE_JSONTAG + COMMA_JSONTAG +
                        targetfileflags +
                        QUOTE_JSONTAG + "file" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + QUOTE_JSONTAG +
                        OBJEND_JSONTAG + COMMA_JSONTAG);
        if (request.out.target.ddlfile)
            outext = ".ddl";
        if (request.out.target.dmlfile)
            outext = ".dml";
        if (request.out.target.binfile)
            outext = ".bin";
        if (request.out.target.csvfile)
            outext = ".csv";

        // A request ssid wins over the configured one.
        String db2ssid = request.ssid != null ? request.ssid : config.db2ssid;
        if (request.in == null)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                    SQLRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    targetjsonstub +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Input Db2 table required." +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;
        // The table must be qualified. The dot separates creator from name for the catalog
        // queries.
        int argtok = request.in.indexOf(".");
        if (argtok == -1)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                    SQLRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    targetjsonstub +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Invalid Db2 table: " + request.in +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;
        if (!request.out.json && request.out.target.folder.isEmpty())
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                    SQLRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    targetjsonstub +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Target folder required." +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;

        // Upper-cased so catalog lookups and cache keys match however the caller typed the name.
        request.in = request.in.toUpperCase(Locale.ENGLISH);
        if (!request.out.target.folder.isEmpty() && !request.out.target.folder.endsWith("/"))
            request.out.target.folder += "/";
        if (!request.out.target.link.isEmpty() && !request.out.target.link.endsWith("/"))
            request.out.target.link += "/";

        // The cache key combines the table with the format's column selection, so different column
        // choices are cached apart.
        String colsMetaKey = request.format.getColumnsMetaKey();
        ArrayList<Db2MetaObject> metadata = mfcApp.db2MetaControl.get(request.in + colsMetaKey);
        if (metadata == null) {
            agtreq.setDB2SSID(db2ssid);
            // Single quotes in the creator and the name are doubled so they stay inside the SQL
            // literals; O'X becomes O''X.
            String query = "SELECT NAME, COLTYPE, LENGTH, SCALE, CCSID, NULLS " +
                    "FROM SYSIBM.SYSCOLUMNS " +
                    "WHERE TBCREATOR = '" + request.in.substring(0, argtok).replace("'", "''") + "' " +
                    "AND TBNAME = '" + request.in.substring(argtok + 1).replace("'", "''") + "'" +
                    request.format.getColumnsMetaSql();
            // Buffer reset right after the call, as after every agent call here, so the next call
            // on agtreq starts with an empty response.
            String sqlresp = agtreq.runSQL(query, "", "");
            agtreq.response = new StringBuilder();
            if (sqlresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                    sqlresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
                System.out.println(SESSEXPD_RETRYING_MSG1);
                lastTimems = 0;
                return db2Read(request);
            }
            if (sqlresp.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
                return "{" +
                        OK200_RESP_STUB +
                        RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                        sqlresp.replace(CMDRESP_JSONLABEL, SQLRESP_JSONLABEL) + OBJEND_JSONTAG;

            // add parses the catalog reply into the cache and returns a message. If nothing was
            // cached, that message and its SQLCODE, read after removing spaces, are returned.
            msgjson = mfcApp.db2MetaControl.add(request.in + colsMetaKey, sqlresp);
            metadata = mfcApp.db2MetaControl.get(request.in + colsMetaKey);
            if (metadata == null)
                return "{" +
                        OK200_RESP_STUB +
                        RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                        SQLRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                        QUOTE_JSONTAG + "table" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.in + QUOTE_JSONTAG + COMMA_JSONTAG +
                        targetjsonstub +
                        "\"sqlcode\"" + COLON_JSONTAG + ZiZiUtils.extractKeyedValue(msgjson.replace(" ", ""), "SQLCODE=", ",", true) + COMMA_JSONTAG +
                        MESSAGE_JSONLABEL + COLON_JSONTAG + msgjson +
                        OBJEND_JSONTAG +
                        OBJEND_JSONTAG;
        }
        // Orders the columns as the format requests. The SELECT, the CSV header and the column
        // list all follow this order.
        metadata = request.format.getSortedColumnsMeta(metadata);

        // The allocation estimate is cached per table only, not per column selection.
        hvtoutdsnalloc = mfcApp.db2MetaControl.getSize(request.in);
        if (hvtoutdsnalloc == null) {
            agtreq.setDB2SSID(db2ssid);
            String query = "SELECT SPACEF AS SPCKB, RECLENGTH, COLCOUNT " +
                    "FROM SYSIBM.SYSTABLES " +
                    "WHERE TYPE IN ('T', 'V') " +
                    "AND CREATOR = '" + request.in.substring(0, argtok).replace("'", "''") + "' " +
                    "AND NAME = '" + request.in.substring(argtok + 1).replace("'", "''") + "'";
            String sqlresp = agtreq.runSQL(query, "1", "");
            agtreq.response = new StringBuilder();

            // Estimate: (SPCKB / 720) × (RECLENGTH / COLCOUNT) / 4 in integer steps, rounded up to
            // the next thousand with a floor of 1000. SPCKB 72000, RECLENGTH 400, COLCOUNT 10 give
            // 100 × 40 / 4 = 1000, then 1000/1000 = 1, +1 = 2, ×1000 = 2000. A missing figure
            // reads as 0 and yields 1000.
            int spckb = ZiZiUtils.getRealIntValueOrZero(ZiZiUtils.extractKeyedValue(sqlresp, "\"SPCKB\":", ",", true));
            int recl = ZiZiUtils.getIntValueOrZero(ZiZiUtils.extractKeyedValue(sqlresp, "\"RECLENGTH\":", ",", true));
            int cols = ZiZiUtils.getIntValueOrZero(ZiZiUtils.extractKeyedValue(sqlresp, "\"COLCOUNT\":", "}", true));
            hvtoutdsnalloc = ((spckb / DB2HVT_DSNALLOC_KBPERCYL) * (cols > 0 ? recl / cols : 0)) / DB2HVT_DSNALLOC_CALCOFFS1;
            hvtoutdsnalloc /= 1000;
            hvtoutdsnalloc += 1;
            hvtoutdsnalloc *= 1000;
            if (hvtoutdsnalloc < DB2HVT_DSNALLOC_DEFAULT)
                hvtoutdsnalloc = DB2HVT_DSNALLOC_DEFAULT;
            mfcApp.db2MetaControl.putSize(request.in, hvtoutdsnalloc);
        }

        // Column attributes are keyed by upper-cased title: the XML length as "(n)" and the record
        // format upper-cased. The titles in the request are upper-cased in place, so they are
        // echoed upper-cased in the reply.
        Map<String, String> xmlcolattrMap = new HashMap<String, String>();
        Map<String, String> fmtcolattrMap = new HashMap<String, String>();
        if (request.format.columnattrs != null) {
            for (int i = 0; i < request.format.columnattrs.length; i++) {
                request.format.columnattrs[i].title = request.format.columnattrs[i].title.toUpperCase(Locale.ENGLISH);
                if (request.format.columnattrs[i].xmllength != null)
                    xmlcolattrMap.put(request.format.columnattrs[i].title, "("+request.format.columnattrs[i].xmllength+")");
                if (request.format.columnattrs[i].recordformat != null)
                    fmtcolattrMap.put(request.format.columnattrs[i].title, request.format.columnattrs[i].recordformat.toUpperCase(Locale.ENGLISH));
            }
        }

        // castcolattr[i] records a client-side cast, CLOB or BLOB, for column i. It is echoed as
        // casttype and decides which cells the LOB pass resolves.
        String[] castcolattr = new String[metadata.size()];
        // The whole statement is one single-quoted literal. Quotes meant for SQL are therefore
        // doubled (''), and '||' closes the literal, concatenates and reopens it. Column names sit
        // between | characters.
        hvtsql.append("'");
        hvtsql.append("SELECT ");
        // JSON rows start with [ and end with ], followed by a comma, which is the ending the
        // fetch below checks for.
        if (request.out.json)
            hvtsql.append("CHAR(''[''),");
        hvtsql.append("|");
        for (int i = 0; i < metadata.size(); i++) {
            castcolattr[i] = "";

            /* Quoted, no escaping needed */
            boolean quoteNoEscape = metadata.get(i).coltype.equals("DECIMAL") ||
                    metadata.get(i).coltype.equals("DECFLOAT") ||
                    metadata.get(i).coltype.equals("FLOAT") ||
                    metadata.get(i).coltype.equals("TIMESTMP") ||
                    metadata.get(i).coltype.equals("TIME") ||
                    metadata.get(i).coltype.equals("DATE");

            /* Quoted, with backslash and quote escaping */
            boolean quoteAndEscape = metadata.get(i).coltype.equals("CHAR") ||
                    metadata.get(i).coltype.equals("VARCHAR");

            // Branch order matters: LOBs and XML first, then hex types for binary output, then
            // text and numbers, then hex encoding by length, then BLOB and CLOB casts. LOB columns
            // are selected unchanged in quotes; their row values are data set names that the LOB
            // pass resolves.
            if (metadata.get(i).coltype.equals("CLOB") ||
                    metadata.get(i).coltype.equals("BLOB") ||
                    metadata.get(i).coltype.equals("DBCLOB")) {
                hvtsql.append("CHAR(''\"''),");
                hvtsql.append("|" + metadata.get(i).name + "|");
                hvtsql.append(",CHAR(''\"'')");
            }
            else if (metadata.get(i).coltype.equals("XML")) {
                hvtsql.append("CHAR(''\"''),");
                // An xmllength attribute of 32000 gives AS CLOB(32000); without one the CLOB has
                // no length.
                hvtsql.append("XMLSERIALIZE(|" + metadata.get(i).name + "| AS CLOB" + (xmlcolattrMap.containsKey(metadata.get(i).name) ? xmlcolattrMap.get(metadata.get(i).name) :"") + ")");
                hvtsql.append(",CHAR(''\"'')|");
                castcolattr[i] = "CLOB";       // Client cast
            }
            else if (DB2HVT_HEXFUNC_DATATYPES.contains("<"+metadata.get(i).coltype+">") &&
                    request.out.target.binfile) {
                // Hex-type columns with binfile set are cast to BLOB for the client.
                hvtsql.append("CHAR(''\"''),");
                hvtsql.append("BLOB(|" + metadata.get(i).name + "|)");
                hvtsql.append(",CHAR(''\"'')");
                castcolattr[i] = "BLOB";       // Client cast
            }
            else if (!DB2HVT_HEXFUNC_DATATYPES.contains("<"+metadata.get(i).coltype+">") &&
                    (request.format.recordformat == null ||
                            !request.format.recordformat.equalsIgnoreCase("HEX")) &&
                    (!fmtcolattrMap.containsKey(metadata.get(i).name) ||
                            !fmtcolattrMap.get(metadata.get(i).name).equals("HEX"))) {
                // Text path, taken when the type is not a hex type and neither the whole format
                // nor this column asks for HEX.
                if (quoteAndEscape) {
                    // Backslashes are doubled and quotes escaped in SQL, so a value a"b\c arrives
                    // as a\"b\\c inside the quotes. A blank is concatenated to the value before
                    // escaping.
                    if (metadata.get(i).length > DB2HVT_CHAR_MAXLEN) {
                        if (request.out.json) {
                            // Longer than 255 with JSON output: the value is not wrapped in CHAR()
                            // and opens with the V-marked quote instead of a plain one.
                            hvtsql.append("CHAR(''V\"\"''),");
                            hvtsql.append("REPLACE(REPLACE(CONCAT(|" + metadata.get(i).name + "|,CHAR('' '')" + ")" +
                                    ", ''\\'', ''\\\\'' " +
                                    ")" +
                                    ", ''\"'', ''\\\"'' " +
                                    ")");
                            hvtsql.append(",CHAR(''\"'')|");
                        } else {
                            // Longer than 255 with file output: cast to CLOB for the client.
                            hvtsql.append("CHAR(''\"''),");
                            hvtsql.append("CLOB(|" + metadata.get(i).name + "|)");
                            hvtsql.append(",CHAR(''\"'')");
                            castcolattr[i] = "CLOB";       // Client cast
                        }
                    }
                    else {
                        hvtsql.append("CHAR(''\"''),");
                        hvtsql.append("CHAR(REPLACE(REPLACE(CONCAT(|" + metadata.get(i).name + "|,CHAR('' '')" + ")" +
                                ", ''\\'', ''\\\\'' " +
                                ")" +
                                ", ''\"'', ''\\\"'' " +
                                ")" +
                                ")");
                        hvtsql.append(",CHAR(''\"'')|");
                    }
                }
                else if (quoteNoEscape) {
                    hvtsql.append("CHAR(''\"''),");
                    hvtsql.append("CHAR(|" + metadata.get(i).name + "|)");
                    hvtsql.append(",CHAR(''\"'')");
                }
                else if (metadata.get(i).coltype.equals("DISTINCT")) {
                    // DISTINCT columns are emitted as a blank string and listed as unsupported in
                    // the reply messages.
                    hvtsql.append("CHAR(''\"''),CHAR('' ''),CHAR(''\"'')|");
                    nosuppmsg += ", \"Field " + metadata.get(i).name + " of type " + metadata.get(i).coltype +
                            " unsupported. Use the SQL Service for " + metadata.get(i).coltype + " column types.\"";
                }
                else {    // Unquoted numeric
                    // Other types are written unquoted as numbers, with NULL shown as 0.
                    hvtsql.append("CHAR(IFNULL(|" + metadata.get(i).name + "|, 0 " + ")" +
                            ")");
                }
            }
            else if (metadata.get(i).length < DB2HVT_HEXFUNC_ARGMAXLEN) {
                // Hex path below 16352: variable-length and binary types, or anything longer than
                // 127, get the V-marked opening in JSON or a CLOB(HEX()) cast in files. Short
                // fixed-length ones get a plain quoted HEX().
                if (metadata.get(i).coltype.equals("VARCHAR") ||
                        metadata.get(i).coltype.equals("VARBIN") ||
                        metadata.get(i).coltype.equals("VARG") ||
                        metadata.get(i).coltype.equals("BINARY") ||
                        metadata.get(i).length > DB2HVT_HEXFUNC_CHARGMAXLEN) {
                    if (request.out.json) {
                        hvtsql.append("CHAR(''V\"\"''),");
                        hvtsql.append("HEX(|" + metadata.get(i).name + "|)");
                        hvtsql.append(",CHAR(''\"'')");
                    } else {
                        hvtsql.append("CHAR(''\"''),");
                        hvtsql.append("CLOB(HEX(|" + metadata.get(i).name + "|)" + ")");
                        hvtsql.append(",CHAR(''\"'')");
                        castcolattr[i] = "CLOB";       // Client cast
                    }
                }
                else {
                    hvtsql.append("CHAR(''\"''),");
                    hvtsql.append("HEX(|" + metadata.get(i).name + "|)");
                    hvtsql.append(",CHAR(''\"'')");
                }
            }
            else if (DB2HVT_HEXFUNC_DATATYPES.contains("<"+metadata.get(i).coltype+">")) {
                // Hex type at or beyond 16352: cast to BLOB.
                hvtsql.append("CHAR(''\"''),");
                hvtsql.append("BLOB(|" + metadata.get(i).name + "|)");
                hvtsql.append(",CHAR(''\"'')");
                castcolattr[i] = "BLOB";       // Client cast
            }
            else {
                // Anything else forced to hex at that length is cast to CLOB.
                hvtsql.append("CHAR(''\"''),");
                hvtsql.append("CLOB(|" + metadata.get(i).name + "|)");
                hvtsql.append(",CHAR(''\"'')");
                castcolattr[i] = "CLOB";       // Client cast
            }
            // A comma literal goes between columns but not after the last. Every column ends with
            // '||' so its text is a separate concatenated piece.
            if (i < metadata.size()-1)
                hvtsql.append(",CHAR('',''),");
            hvtsql.append("'||'");
        }
        // Closes each JSON row as ], plus a comma, matching the check on the fetched text.
        if (request.out.json)
            hvtsql.append(",CHAR('']''),CHAR('','')");
        // The filter SQL is broken by hvtWrap into pieces of at least 40 characters, then the
        // terminator is added and the literal closed.
        hvtsql.append(
                " FROM " + "|" + request.in +
                        hvtWrap(request.filter.sql.getSql(), 40, "|", "'||'") +
                        DB2HVT_SQL_TERMINATOR
        );
        hvtsql.append("'");

        if (request.options.spacealloc1 == 0 || request.options.spacealloc2 == 0) {
            request.options.spacealloc1 = hvtoutdsnalloc;
            request.options.spacealloc2 = hvtoutdsnalloc/2;
        }
        // Unit defaults to SYSALLDA when not given.
        if (request.options.unit == null)
            request.options.unit = "SYSALLDA";

        // Placeholders are substituted line by line, key i in template line i. The SQL value is
        // already a quoted literal; the others are wrapped in double quotes here.
        msgjson =
                hvtExec(agtreq, HVTUNLD1.ZZAGENT_ZZI_CMD_HVTUNLD1_SRC,
                        new String[]{"<%HVTZARGS%>", "<%HVTDBSSID%>", "<%HVTDBLIB%>", "<%HVTDBPROG%>", "<%HVTDBPLAN%>", "<%HVTOUTDSN%>", "<%HVTOUTDSN_SPACEPRIM%>", "<%HVTOUTDSN_SPACESEC%>", "<%HVTOUTDSN_STORCLAS%>", "<%HVTOUTDSN_UNIT%>", "<%HVTINSQL%>"},
                        new String[]{"\"" + (request.options.args) + "\"", "\"" + db2ssid + "\"", "\"" + config.db2runlib + "\"", "\"" + config.db2prog + "\"", "\"" + config.db2plan + "\"", "\"" + hvtdsn + "\"", "\"" + request.options.spacealloc1 + "\"", "\"" + request.options.spacealloc2 + "\"", "\"" + (request.options.storageclass != null ? "STORCLAS(" + request.options.storageclass + ") " : "") + "\"", "\"" + request.options.unit + "\"", hvtsql.toString()});
        agtreq.response = new StringBuilder();
        if (msgjson.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                msgjson.indexOf(TARGET_MSG_M00805STUB) > -1) {
            System.out.println(SESSEXPD_RETRYING_MSG1);
            lastTimems = 0;
            return db2Read(request);
        }
        // Busy output data set: wait 3 seconds and retry. This repeats for as long as the reply
        // says so.
        if (msgjson.indexOf(TARGET_HVT_RESINUSE) > -1) {
            System.out.println(RESINUSE_RETRYING_MSG1);
            try { Thread.sleep(3000); } catch (InterruptedException ie) { }
            return db2Read(request);
        }
        // Replies already labelled cmdresp are passed through under the sqlresp label.
        if (msgjson.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                    msgjson.replace(CMDRESP_JSONLABEL, SQLRESP_JSONLABEL) + OBJEND_JSONTAG;

        if (msgjson.startsWith(TARGET_HVT_OK)) {
            tailjson = "\"sqlcode\"" + COLON_JSONTAG + "0" + COMMA_JSONTAG;
            if (request.out.json) {
                // JSON output fetches the rows as text. The data set holds one bracketed row plus
                // a comma per record, so a good fetch ends in ], and the final comma is dropped.
                String ftpresp = agtreq.ftpGetJson(
                        hvtdsn,
                        "",
                        false);
                agtreq.response = new StringBuilder();
                if (ftpresp.endsWith(ARREND_JSONTAG + COMMA_JSONTAG)) {
                    rowsjson = ftpresp.substring(0, ftpresp.length() - 1);

                    Matcher rowmatch = ZiZiConstants.nonASCIIPatternCatch.matcher(rowsjson);
                    StringBuffer rowsb = new StringBuffer();
                    while(rowmatch.find())
                        rowmatch.appendReplacement(rowsb, "\\\\u" + Integer.toHexString(rowmatch.group(1).charAt(0) | 0x10000).substring(1));
                    if (rowsb.length() > 0) {
                        rowmatch.appendTail(rowsb);
                        rowsjson = rowsb.toString();
                    }
                }
                else if (!ftpresp.trim().startsWith("\"2") && !ftpresp.trim().isEmpty()) {
                    msgjson += COMMA_JSONTAG + ftpresp;
                }
            }
            else {
                // File output writes a CSV header of the column names in metadata order.
                StringBuilder headers = new StringBuilder();
                headers.append(metadata.get(0).name);
                for (int i = 1; i < metadata.size(); i++) {
                    headers.append("," + metadata.get(i).name);
                }
                // Default file name is the upper-cased table, the time suffix and the extension
                // chosen above.
                String tfile = !request.out.target.filename.isEmpty() ? request.out.target.filename :
                        request.in + filesuffix + outext;
                String ftpresp = isInsideFolder(request.out.target.folder, tfile) ?
                        agtreq.ftpGet(
                        hvtdsn,
                        request.out.target.folder + tfile,
                        headers.toString()) :
                        TARGET_FILEREAD_FTPERROR + "\"Invalid target file.\"";
                agtreq.response = new StringBuilder();
                targetfile = request.out.target.link + tfile;
                msgjson += COMMA_JSONTAG + ftpresp;
            }
        }
        else {
            // Failure: the SQLCODE is read from the message with spaces removed, or 9999 when none
            // is found.
            String sqlcode = ZiZiUtils.extractKeyedValue(msgjson.replace(" ", ""), "SQLCODE=", ",", true);
            tailjson = "\"sqlcode\"" + COLON_JSONTAG + (sqlcode.isEmpty() ? "9999" : sqlcode) + COMMA_JSONTAG;
        }

        // Deleted whether the unload succeeded or not.
        mfcApp.delDsnIntTSOV1(hvtdsn);

        // Column descriptions echo the catalog metadata, adding casttype only for cast columns.
        for (int i = 0; i < metadata.size(); i++) {
            colsjson.append(OBJSTA_JSONTAG +
                    QUOTE_JSONTAG + "title" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + metadata.get(i).name + QUOTE_JSONTAG + COMMA_JSONTAG +
                    QUOTE_JSONTAG + "type" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + metadata.get(i).coltype + QUOTE_JSONTAG + COMMA_JSONTAG +
                    (!castcolattr[i].isEmpty() ? QUOTE_JSONTAG + "casttype" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + castcolattr[i] + QUOTE_JSONTAG + COMMA_JSONTAG : "") +
                    QUOTE_JSONTAG + "nullable" + QUOTE_JSONTAG + COLON_JSONTAG + metadata.get(i).nulls + COMMA_JSONTAG +
                    QUOTE_JSONTAG + "length" + QUOTE_JSONTAG + COLON_JSONTAG + metadata.get(i).length + COMMA_JSONTAG +
                    QUOTE_JSONTAG + "scale" + QUOTE_JSONTAG + COLON_JSONTAG + metadata.get(i).scale + COMMA_JSONTAG +
                    QUOTE_JSONTAG + "ccsid" + QUOTE_JSONTAG + COLON_JSONTAG + metadata.get(i).ccsid +
                    OBJEND_JSONTAG);
            if (i <metadata.size()-1)
                colsjson.append(COMMA_JSONTAG);
        }

        // User column attributes are echoed first, comma-separated.
        StringBuilder colattrjson = new StringBuilder();
        boolean usercolattr = false;
        if (request.format.columnattrs != null) {
            for (int i = 0; i < request.format.columnattrs.length; i++) {
                if (usercolattr)
                    colattrjson.append(COMMA_JSONTAG);
                colattrjson.append(OBJSTA_JSONTAG);
                colattrjson.append(QUOTE_JSONTAG + "title" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.format.columnattrs[i].title + QUOTE_JSONTAG);
                if (request.format.columnattrs[i].xmllength != null)
                    colattrjson.append(COMMA_JSONTAG + QUOTE_JSONTAG + "xmllength" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.format.columnattrs[i].xmllength + QUOTE_JSONTAG);
                if (request.format.columnattrs[i].recordformat != null)
                    colattrjson.append(COMMA_JSONTAG + QUOTE_JSONTAG + "recordformat" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.format.columnattrs[i].recordformat + QUOTE_JSONTAG);
                colattrjson.append(OBJEND_JSONTAG);
                usercolattr = true;
            }
        }
        // Hex, BLOB and DBCLOB columns are also listed with recordformat HEX unless the output is
        // binary or the user already set HEX for that column. The test matches the exact text
        // "title":"NAME","recordformat":"HEX", so a user entry with an xmllength between them does
        // not match.
        boolean hvtcolattr = false;
        for (int i = 0; i < metadata.size(); i++) {
            if ((DB2HVT_HEXFUNC_DATATYPES.contains("<" + metadata.get(i).coltype + ">") ||
                    metadata.get(i).coltype.equals("BLOB") ||
                    metadata.get(i).coltype.equals("DBCLOB")) &&
                    !request.out.target.binfile &&
                    colattrjson.indexOf(
                            QUOTE_JSONTAG + "title" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + metadata.get(i).name + QUOTE_JSONTAG + COMMA_JSONTAG +
                                    QUOTE_JSONTAG + "recordformat" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + "HEX" + QUOTE_JSONTAG
                    ) == -1) {
                if (hvtcolattr || usercolattr)
                    colattrjson.append(COMMA_JSONTAG);
                colattrjson.append(OBJSTA_JSONTAG + QUOTE_JSONTAG + "title" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + metadata.get(i).name + QUOTE_JSONTAG + COMMA_JSONTAG +
                        QUOTE_JSONTAG + "recordformat" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + "HEX" + QUOTE_JSONTAG + OBJEND_JSONTAG);
                hvtcolattr = true;
            }
        }

        // Replace LOB dataset names in the rows with their fetched contents
        if (!rowsjson.isEmpty() && (
                colsjson.indexOf("type\":\"CLOB\"") > -1 ||
                        colsjson.indexOf("type\":\"BLOB\"") > -1 ||
                        colsjson.indexOf("type\":\"DBCLOB\"") > -1)) {
            // deldsns gathers the fetched LOB data set names as one quoted literal for the cleanup
            // job. Names A and B give 'A|'||'B' once the closing quote is added.
            StringBuilder deldsns = new StringBuilder();
            if (request.out.json) {
                try {
                    // The rows are parsed as a string matrix so that cell [i][colI] can be swapped
                    // for the fetched content.
                    RowsStrArr rowsObject = objMap.readValue("{\"row\":[" + rowsjson + "]}", RowsStrArr.class);
                    for (int colI = 0; colI < metadata.size(); colI++) {
                        if (metadata.get(colI).coltype.equals("CLOB") ||
                                metadata.get(colI).coltype.equals("BLOB") ||
                                castcolattr[colI].equals("CLOB") ||
                                castcolattr[colI].equals("BLOB") ||
                                metadata.get(colI).coltype.equals("DBCLOB")) {
                            for (int i = 0; i < rowsObject.row.length; i++) {
                                String lobdsn = rowsObject.row[i][colI];
                                // Text LOBs are fetched as text. BLOB, DBCLOB, BLOB-cast and
                                // HEX-formatted columns are fetched as hex strings.
                                if (!metadata.get(colI).coltype.equals("BLOB") &&
                                        !castcolattr[colI].equals("BLOB") &&
                                        !metadata.get(colI).coltype.equals("DBCLOB") &&
                                        (request.format.recordformat == null ||
                                                !request.format.recordformat.equalsIgnoreCase("HEX")) &&
                                        (!fmtcolattrMap.containsKey(metadata.get(colI).name) ||
                                                !fmtcolattrMap.get(metadata.get(colI).name).equals("HEX"))) {
                                    rowsObject.row[i][colI] = agtreq.ftpGetJson(
                                            "'" + lobdsn + "'",
                                            "<LOB><TRIMRDW>",
                                            false);
                                    agtreq.response = new StringBuilder();
                                } else {
                                    rowsObject.row[i][colI] = agtreq.ftpGetJson(
                                            "'" + lobdsn + "'",
                                            "<TOHEXSTR><TRIMRDW>",
                                            true);
                                    agtreq.response = new StringBuilder();
                                }
                                if (deldsns.length() > 0)
                                    deldsns.append("|'||'" + lobdsn);
                                else
                                    deldsns.append("'" + lobdsn);
                            }
                        }
                    }
                    rowsjson = objMap.writeValueAsString(rowsObject);
                    // writeValueAsString gives {"row":[...]}; the 8-character prefix and the
                    // closing ]} are cut off to recover the bare rows.
                    rowsjson = rowsjson.substring(8, rowsjson.length() - 2);
                } catch (Exception e) {
                    System.out.println(e.toString());
                    deldsns.setLength(0);   // the rows still name the LOB data sets: keep them
                }
                // Cleanup uses the hvtExec overload that runs on mfcApp and returns nothing.
                if (deldsns.length() > 0) {
                    deldsns.append("'");
                    hvtExec(HVTCLN1.ZZAGENT_ZZI_CMD_HVTCLN1_SRC,
                            new String[]{"<%HVTDELDSNS%>"},
                            new String[]{deldsns.toString()});
                }
            }
        }

        // recordformat and columnattrs appear only when set, and rows appear only for JSON output.
        return "{" +
                OK200_RESP_STUB +
                RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                SQLRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                QUOTE_JSONTAG + "table" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.in + QUOTE_JSONTAG + COMMA_JSONTAG +
                (request.out.json ? "" :
                        QUOTE_JSONTAG + "target" + QUOTE_JSONTAG + COLON_JSONTAG + OBJSTA_JSONTAG +
                                QUOTE_JSONTAG + "folder" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.out.target.folder + QUOTE_JSONTAG + COMMA_JSONTAG +
                                targetfileflags +
                                QUOTE_JSONTAG + "file" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + targetfile + QUOTE_JSONTAG +
                                OBJEND_JSONTAG + COMMA_JSONTAG) +
                (request.format.recordformat != null ?
                        QUOTE_JSONTAG + "recordformat" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.format.recordformat + QUOTE_JSONTAG + COMMA_JSONTAG : "") +
                (usercolattr || hvtcolattr ?
                        QUOTE_JSONTAG + "columnattrs" + QUOTE_JSONTAG + COLON_JSONTAG + ARRSTA_JSONTAG + colattrjson.toString() + ARREND_JSONTAG + COMMA_JSONTAG : "") +
                QUOTE_JSONTAG + "resultset" + QUOTE_JSONTAG + COLON_JSONTAG + ARRSTA_JSONTAG +
                OBJSTA_JSONTAG +
                QUOTE_JSONTAG + "column" + QUOTE_JSONTAG + COLON_JSONTAG + ARRSTA_JSONTAG + colsjson.toString() + ARREND_JSONTAG +
                (request.out.json ? (COMMA_JSONTAG + QUOTE_JSONTAG + "row" + QUOTE_JSONTAG + COLON_JSONTAG + ARRSTA_JSONTAG + rowsjson + ARREND_JSONTAG) : "") +
                OBJEND_JSONTAG +
                ARREND_JSONTAG +
                COMMA_JSONTAG +
                tailjson +
                MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + msgjson + nosuppmsg + ARREND_JSONTAG +
                OBJEND_JSONTAG +
                OBJEND_JSONTAG;
    }


    /*=====================================================*
     *
     * db2Read (Pipe)
     *
     *=====================================================*/

    @Override
    public String db2Read(Pipe pipe) {

        // Unloads several tables in one job. The first loop validates each request and appends one
        // SELECT per request to a single literal. The job writes each result to the temporary name
        // plus .Rnn, and the second loop fetches and describes each result. The ssid and
        // options.args of the first request apply to all of them.
        ZdataRequest[] request = pipe.requests;
        activityCheck();

        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);
        String hvtdsn = dsnDateTimeFormat.format(new Date());
        String filesuffix = fileDateTimeFormat.format(new Date());
        String rowsjson = "";
        String msgjson = "";
        StringBuilder hvtsql = new StringBuilder();
        StringBuilder sqlresp = new StringBuilder();
        String outext = "";
        String tailjson = "";
        String targetfileflags = "";
        ArrayList<String[]> castcolattrList = new ArrayList<String[]>();
        ArrayList<Map<String, String>> fmtcolattrList = new ArrayList<Map<String, String>>();
        ArrayList<String> outextList = new ArrayList<String>();

        // Opened once here and closed after the loop, so every SELECT shares one literal.
        hvtsql.append("'");
        String db2ssid = request[0].ssid != null ? request[0].ssid : config.db2ssid;
        for (int pipeI = 0; pipeI < request.length; pipeI++) {
            if (AgtConfigs.getMode().indexOf("<MFCSANDBOX_API>") > -1) {
                if (!request[pipeI].out.target.folder.isEmpty())
                    request[pipeI].out.target.folder = "sandbox";
                if (request[pipeI].out.target.folder.equalsIgnoreCase("sandbox")) {
                    request[pipeI].out.target.folder = AgtConfigs.getMfcsboxfolder();
                    request[pipeI].out.target.link = AgtConfigs.getMfcsboxlink();
                }
            }

            if (request[pipeI].out.target.link.isEmpty())
                request[pipeI].out.target.link = request[pipeI].out.target.folder;
            if (request[pipeI].out.json && !request[pipeI].out.target.folder.isEmpty())
                request[pipeI].out.json = false;
            if (!request[pipeI].out.json && !request[pipeI].out.target.ddlfile && !request[pipeI].out.target.dmlfile && !request[pipeI].out.target.binfile && !request[pipeI].out.target.csvfile)
                request[pipeI].out.target.csvfile = true;
            targetfileflags =
                    (request[pipeI].out.target.ddlfile ? QUOTE_JSONTAG + "ddlfile" + QUOTE_JSONTAG + COLON_JSONTAG + request[pipeI].out.target.ddlfile + COMMA_JSONTAG : "") +
                            (request[pipeI].out.target.dmlfile ? QUOTE_JSONTAG + "dmlfile" + QUOTE_JSONTAG + COLON_JSONTAG + request[pipeI].out.target.dmlfile + COMMA_JSONTAG : "") +
                            (request[pipeI].out.target.binfile ? QUOTE_JSONTAG + "binfile" + QUOTE_JSONTAG + COLON_JSONTAG + request[pipeI].out.target.binfile + COMMA_JSONTAG : "") +
                            (request[pipeI].out.target.csvfile ? QUOTE_JSONTAG + "csvfile" + QUOTE_JSONTAG + COLON_JSONTAG + request[pipeI].out.target.csvfile + COMMA_JSONTAG : "");
            String targetjsonstub = (request[pipeI].out.json ? "" :
                    COMMA_JSONTAG +
                            QUOTE_JSONTAG + "target" + QUOTE_JSONTAG + COLON_JSONTAG + OBJSTA_JSONTAG +
                            QUOTE_JSONTAG + "folder" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request[pipeI].out.target.folder + QUOTE_JSONTAG + COMMA_JSONTAG +
                            targetfileflags +
                            QUOTE_JSONTAG + "file" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + QUOTE_JSONTAG +
                            OBJEND_JSONTAG);
            if (request[pipeI].out.target.ddlfile)
                outext = ".ddl";
            if (request[pipeI].out.target.dmlfile)
                outext = ".dml";
            if (request[pipeI].out.target.binfile)
                outext = ".bin";
            if (request[pipeI].out.target.csvfile)
                outext = ".csv";
            // Extension stored per request index for the second loop.
            outextList.add(pipeI, outext);

            // Validation errors return at once with a one-element sqlresp array for the failing
            // request; the other requests are not reported.
            if (request[pipeI].in == null)
                return "{" +
                        OK200_RESP_STUB +
                        RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                        SQLRESP_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG +
                        OBJSTA_JSONTAG + QUOTE_JSONTAG + "table" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request[pipeI].in + QUOTE_JSONTAG +
                        targetjsonstub +
                        OBJEND_JSONTAG +
                        ARREND_JSONTAG + COMMA_JSONTAG +
                        MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                        "Input Db2 table required." +
                        QUOTE_JSONTAG + ARREND_JSONTAG +
                        OBJEND_JSONTAG;
            int argtok = request[pipeI].in.indexOf(".");
            if (argtok == -1)
                return "{" +
                        OK200_RESP_STUB +
                        RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                        SQLRESP_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG +
                        OBJSTA_JSONTAG + QUOTE_JSONTAG + "table" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request[pipeI].in + QUOTE_JSONTAG +
                        targetjsonstub +
                        OBJEND_JSONTAG +
                        ARREND_JSONTAG + COMMA_JSONTAG +
                        MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                        "Invalid Db2 table: " + request[pipeI].in +
                        QUOTE_JSONTAG + ARREND_JSONTAG +
                        OBJEND_JSONTAG;
            if (!request[pipeI].out.json && request[pipeI].out.target.folder.isEmpty())
                return "{" +
                        OK200_RESP_STUB +
                        RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                        SQLRESP_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG +
                        OBJSTA_JSONTAG + QUOTE_JSONTAG + "table" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request[pipeI].in + QUOTE_JSONTAG +
                        targetjsonstub +
                        OBJEND_JSONTAG +
                        ARREND_JSONTAG + COMMA_JSONTAG +
                        MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                        "Target folder required." +
                        QUOTE_JSONTAG + ARREND_JSONTAG +
                        OBJEND_JSONTAG;

            request[pipeI].in = request[pipeI].in.toUpperCase(Locale.ENGLISH);
            if (!request[pipeI].out.target.folder.isEmpty() && !request[pipeI].out.target.folder.endsWith("/"))
                request[pipeI].out.target.folder += "/";
            if (!request[pipeI].out.target.link.isEmpty() && !request[pipeI].out.target.link.endsWith("/"))
                request[pipeI].out.target.link += "/";

            String colsMetaKey = request[pipeI].format.getColumnsMetaKey();
            ArrayList<Db2MetaObject> metadata = mfcApp.db2MetaControl.get(request[pipeI].in + colsMetaKey);
            if (metadata == null) {
                agtreq.setDB2SSID(db2ssid);
                String sresp =
                        agtreq.runSQL("SELECT NAME, COLTYPE, LENGTH, SCALE, CCSID, NULLS " +
                                        "FROM SYSIBM.SYSCOLUMNS " +
                                        "WHERE TBCREATOR = '" + request[pipeI].in.substring(0, argtok).replace("'", "''") + "' " +
                                        "AND TBNAME = '" + request[pipeI].in.substring(argtok + 1).replace("'", "''") + "'" +
                                        request[pipeI].format.getColumnsMetaSql(),
                                "",
                                "");
                agtreq.response = new StringBuilder();
                // A lost session restarts the whole pipe from the first request.
                if (sresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                        sresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
                    System.out.println(SESSEXPD_RETRYING_MSG1);
                    lastTimems = 0;
                    return db2Read(pipe);
                }
                if (sresp.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
                    return "{" +
                            OK200_RESP_STUB +
                            RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                            sresp.replace(CMDRESP_JSONLABEL, SQLRESP_JSONLABEL) +
                            OBJEND_JSONTAG;

                // Same caching as the single-table read; the second loop reads this entry back.
                msgjson = mfcApp.db2MetaControl.add(request[pipeI].in + colsMetaKey, sresp);
                metadata = mfcApp.db2MetaControl.get(request[pipeI].in + colsMetaKey);
                if (metadata == null)
                    return "{" +
                            OK200_RESP_STUB +
                            RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                            SQLRESP_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG +
                            OBJSTA_JSONTAG + QUOTE_JSONTAG + "table" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request[pipeI].in + QUOTE_JSONTAG +
                            targetjsonstub +
                            OBJEND_JSONTAG +
                            ARREND_JSONTAG + COMMA_JSONTAG +
                            QUOTE_JSONTAG + "sqlcode" + QUOTE_JSONTAG + COLON_JSONTAG + ZiZiUtils.extractKeyedValue(msgjson.replace(" ", ""), "SQLCODE=", ",", true) + COMMA_JSONTAG +
                            MESSAGE_JSONLABEL + COLON_JSONTAG + msgjson +
                            OBJEND_JSONTAG;
            }
            metadata = request[pipeI].format.getSortedColumnsMeta(metadata);

            // Attribute maps are rebuilt per request; the format map is kept in fmtcolattrList for
            // the LOB pass.
            Map<String, String> xmlcolattrMap = new HashMap<String, String>();
            Map<String, String> fmtcolattrMap = new HashMap<String, String>();
            if (request[pipeI].format.columnattrs != null) {
                for (int i = 0; i < request[pipeI].format.columnattrs.length; i++) {
                    request[pipeI].format.columnattrs[i].title = request[pipeI].format.columnattrs[i].title.toUpperCase(Locale.ENGLISH);
                    if (request[pipeI].format.columnattrs[i].xmllength != null)
                        xmlcolattrMap.put(request[pipeI].format.columnattrs[i].title, "(" + request[pipeI].format.columnattrs[i].xmllength + ")");
                    if (request[pipeI].format.columnattrs[i].recordformat != null)
                        fmtcolattrMap.put(request[pipeI].format.columnattrs[i].title, request[pipeI].format.columnattrs[i].recordformat.toUpperCase(Locale.ENGLISH));
                }
            }

            // Same column rules as the single-table read, except there is no binfile branch. Long
            // or variable values always use the V-marked opening, whatever the output kind.
            String[] castcolattr = new String[metadata.size()];
            hvtsql.append("SELECT ");
            if (request[pipeI].out.json)
                hvtsql.append("CHAR(''[''),");
            hvtsql.append("|");
            for (int i = 0; i < metadata.size(); i++) {
                castcolattr[i] = "";

                /* Quoted, no escaping needed */
                boolean quoteNoEscape = metadata.get(i).coltype.equals("DECIMAL") ||
                        metadata.get(i).coltype.equals("DECFLOAT") ||
                        metadata.get(i).coltype.equals("FLOAT") ||
                        metadata.get(i).coltype.equals("TIMESTMP") ||
                        metadata.get(i).coltype.equals("TIME") ||
                        metadata.get(i).coltype.equals("DATE");

                /* Quoted, with backslash and quote escaping */
                boolean quoteAndEscape = metadata.get(i).coltype.equals("CHAR") ||
                        metadata.get(i).coltype.equals("VARCHAR");

                if (metadata.get(i).coltype.equals("CLOB") ||
                        metadata.get(i).coltype.equals("BLOB") ||
                        metadata.get(i).coltype.equals("DBCLOB")) {
                    hvtsql.append("CHAR(''\"''),");
                    hvtsql.append("|" + metadata.get(i).name + "|");
                    hvtsql.append(",CHAR(''\"'')");
                } else if (metadata.get(i).coltype.equals("XML")) {
                    hvtsql.append("CHAR(''\"''),");
                    hvtsql.append("XMLSERIALIZE(|" + metadata.get(i).name + "| AS CLOB" + (xmlcolattrMap.containsKey(metadata.get(i).name) ? xmlcolattrMap.get(metadata.get(i).name) : "") + ")");
                    hvtsql.append(",CHAR(''\"'')|");
                    castcolattr[i] = "CLOB";       // Client cast
                } else if (!DB2HVT_HEXFUNC_DATATYPES.contains("<" + metadata.get(i).coltype + ">") &&
                        (request[pipeI].format.recordformat == null ||
                                !request[pipeI].format.recordformat.equalsIgnoreCase("HEX")) &&
                        (!fmtcolattrMap.containsKey(metadata.get(i).name) ||
                                !fmtcolattrMap.get(metadata.get(i).name).equals("HEX"))) {
                    if (quoteAndEscape) {
                        if (metadata.get(i).length > DB2HVT_CHAR_MAXLEN) {
                            hvtsql.append("CHAR(''V\"\"''),");
                            hvtsql.append("REPLACE(REPLACE(CONCAT(|" + metadata.get(i).name + "|,CHAR('' '')" + ")" +
                                    ", ''\\'', ''\\\\'' " +
                                    ")" +
                                    ", ''\"'', ''\\\"'' " +
                                    ")");
                            hvtsql.append(",CHAR(''\"'')|");
                        }
                        else {
                            hvtsql.append("CHAR(''\"''),");
                            hvtsql.append("CHAR(REPLACE(REPLACE(CONCAT(|" + metadata.get(i).name + "|,CHAR('' '')" + ")" +
                                    ", ''\\'', ''\\\\'' " +
                                    ")" +
                                    ", ''\"'', ''\\\"'' " +
                                    ")" +
                                    ")");
                            hvtsql.append(",CHAR(''\"'')|");
                        }
                    } else if (quoteNoEscape) {
                        hvtsql.append("CHAR(''\"''),");
                        hvtsql.append("CHAR(|" + metadata.get(i).name + "|)");
                        hvtsql.append(",CHAR(''\"'')");
                    } else {    // Unquoted numeric
                        hvtsql.append("CHAR(IFNULL(|" + metadata.get(i).name + "|, 0 " + ")" +
                                ")");
                    }
                } else if (metadata.get(i).length < DB2HVT_HEXFUNC_ARGMAXLEN) {
                    if (metadata.get(i).coltype.equals("VARCHAR") ||
                            metadata.get(i).coltype.equals("VARBIN") ||
                            metadata.get(i).coltype.equals("VARG") ||
                            metadata.get(i).length > DB2HVT_HEXFUNC_CHARGMAXLEN) {
                        hvtsql.append("CHAR(''V\"\"''),");
                        hvtsql.append("HEX(|" + metadata.get(i).name + "|)");
                        hvtsql.append(",CHAR(''\"'')");
                    } else {
                        hvtsql.append("CHAR(''\"''),");
                        hvtsql.append("HEX(|" + metadata.get(i).name + "|)");
                        hvtsql.append(",CHAR(''\"'')");
                    }
                } else if (DB2HVT_HEXFUNC_DATATYPES.contains("<" + metadata.get(i).coltype + ">")) {
                    hvtsql.append("CHAR(''\"''),");
                    hvtsql.append("BLOB(|" + metadata.get(i).name + "|)");
                    hvtsql.append(",CHAR(''\"'')");
                    castcolattr[i] = "BLOB";       // Client cast
                } else {
                    hvtsql.append("CHAR(''\"''),");
                    hvtsql.append("CLOB(|" + metadata.get(i).name + "|)");
                    hvtsql.append(",CHAR(''\"'')");
                    castcolattr[i] = "CLOB";       // Client cast
                }
                if (i < metadata.size() - 1)
                    hvtsql.append(",CHAR('',''),");
                hvtsql.append("'||'");
            }
            // JSON rows close as in the single-table read. Each SELECT is then followed by its
            // wrapped filter, the terminator and a closing |.
            if (request[pipeI].out.json)
                hvtsql.append(",CHAR('']''),CHAR('','')|");
            hvtsql.append(
                    " FROM " + request[pipeI].in +
                            hvtWrap(request[pipeI].filter.sql.getSql(), 40, "|", "'||'") +
                            DB2HVT_SQL_TERMINATOR
            );
            hvtsql.append("|");
            // Cast and format maps saved per request index for the second loop.
            castcolattrList.add(pipeI, castcolattr);
            fmtcolattrList.add(pipeI, fmtcolattrMap);
        }
        hvtsql.append("'");

        // HVTOUTRECS receives the number of SELECTs, one output data set each.
        msgjson =
                hvtExec(agtreq, HVTUNLDN.ZZAGENT_ZZI_CMD_HVTUNLDN_SRC,
                        new String[]{"<%HVTOUTRECS%>", "<%HVTZARGS%>", "<%HVTDBSSID%>", "<%HVTDBLIB%>", "<%HVTDBPROG%>", "<%HVTDBPLAN%>", "<%HVTOUTDSN%>", "<%HVTINSQL%>"},
                        new String[]{"\"" + (request.length) + "\"", "\"" + (request[0].options.args) + "\"", "\"" + db2ssid + "\"", "\"" + config.db2runlib + "\"", "\"" + config.db2prog + "\"", "\"" + config.db2plan + "\"", "\"" + hvtdsn + "\"", hvtsql.toString()});
        agtreq.response = new StringBuilder();
        if (msgjson.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                msgjson.indexOf(TARGET_MSG_M00805STUB) > -1) {
            System.out.println(SESSEXPD_RETRYING_MSG1);
            lastTimems = 0;
            return db2Read(pipe);
        }
        // Busy output data set: wait 3 seconds and rerun the whole pipe.
        if (msgjson.indexOf(TARGET_HVT_RESINUSE) > -1) {
            System.out.println(RESINUSE_RETRYING_MSG1);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ie) {
            }
            return db2Read(pipe);
        }
        if (msgjson.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                    msgjson.replace(CMDRESP_JSONLABEL, SQLRESP_JSONLABEL) +
                    OBJEND_JSONTAG;

        // One sqlcode covers the whole pipe.
        if (msgjson.startsWith(TARGET_HVT_OK))
            tailjson = "\"sqlcode\"" + COLON_JSONTAG + "0" + COMMA_JSONTAG;
        else {
            String sqlcode = ZiZiUtils.extractKeyedValue(msgjson.replace(" ", ""), "SQLCODE=", ",", true);
            tailjson = "\"sqlcode\"" + COLON_JSONTAG + (sqlcode.isEmpty() ? "9999" : sqlcode) + COMMA_JSONTAG;
        }

        for (int pipeI = 0; pipeI < request.length; pipeI++) {

            String targetfile = "";
            rowsjson = "";
            // Output data set suffix with two digits: request 3 reads .R03, request 12 reads .R12.
            String dsnsuffix = pipeI < 10 ? ".R0" + pipeI : ".R" + pipeI;

            // Metadata is read back from db2MetaControl under the key the first loop used, so this
            // relies on the first loop having cached it.
            ArrayList<Db2MetaObject> metadata =
                    mfcApp.db2MetaControl.get(request[pipeI].in + request[pipeI].format.getColumnsMetaKey());
            metadata = request[pipeI].format.getSortedColumnsMeta(metadata);

            if (msgjson.startsWith(TARGET_HVT_OK)) {
                if (request[pipeI].out.json) {
                    // Fetch and non-ASCII escaping as in the single-table read, per request data
                    // set.
                    String ftpresp = agtreq.ftpGetJson(
                            hvtdsn + dsnsuffix,
                            "",
                            false);
                    agtreq.response = new StringBuilder();
                    if (ftpresp.endsWith(ARREND_JSONTAG + COMMA_JSONTAG)) {
                        rowsjson = ftpresp.substring(0, ftpresp.length() - 1);

                        Matcher rowmatch = ZiZiConstants.nonASCIIPatternCatch.matcher(rowsjson);
                        StringBuffer rowsb = new StringBuffer();
                        while (rowmatch.find())
                            rowmatch.appendReplacement(rowsb, "\\\\u" + Integer.toHexString(rowmatch.group(1).charAt(0) | 0x10000).substring(1));
                        if (rowsb.length() > 0) {
                            rowmatch.appendTail(rowsb);
                            rowsjson = rowsb.toString();
                        }
                    } else if (!ftpresp.trim().startsWith("\"2") && !ftpresp.trim().isEmpty()) {
                        msgjson += COMMA_JSONTAG + ftpresp;
                    }
                } else {
                    StringBuilder headers = new StringBuilder();
                    headers.append(metadata.get(0).name);
                    for (int i = 1; i < metadata.size(); i++) {
                        headers.append("," + metadata.get(i).name);
                    }
                    // Default file names add .rec and the request index before the extension, e.g.
                    // .rec0.csv, so files from one pipe get different names.
                    String tfile = !request[pipeI].out.target.filename.isEmpty() ? request[pipeI].out.target.filename :
                            request[pipeI].in + filesuffix + ".rec" + pipeI + outextList.get(pipeI);
                    String ftpresp = isInsideFolder(request[pipeI].out.target.folder, tfile) ?
                            agtreq.ftpGet(
                            hvtdsn + dsnsuffix,
                            request[pipeI].out.target.folder + tfile,
                            headers.toString()) :
                            TARGET_FILEREAD_FTPERROR + "\"Invalid target file.\"";
                    agtreq.response = new StringBuilder();
                    targetfile = request[pipeI].out.target.link + tfile;
                    msgjson += COMMA_JSONTAG + ftpresp;
                }
            }
            // Each result data set is deleted even when the unload failed.
            mfcApp.delDsnIntTSOV1(hvtdsn + dsnsuffix);

            StringBuilder colsjson = new StringBuilder();
            for (int i = 0; i < metadata.size(); i++) {
                colsjson.append(OBJSTA_JSONTAG +
                        QUOTE_JSONTAG + "title" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + metadata.get(i).name + QUOTE_JSONTAG + COMMA_JSONTAG +
                        QUOTE_JSONTAG + "type" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + metadata.get(i).coltype + QUOTE_JSONTAG + COMMA_JSONTAG +
                        (!castcolattrList.get(pipeI)[i].isEmpty() ? QUOTE_JSONTAG + "casttype" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + castcolattrList.get(pipeI)[i] + QUOTE_JSONTAG + COMMA_JSONTAG : "") +
                        QUOTE_JSONTAG + "nullable" + QUOTE_JSONTAG + COLON_JSONTAG + metadata.get(i).nulls + COMMA_JSONTAG +
                        QUOTE_JSONTAG + "length" + QUOTE_JSONTAG + COLON_JSONTAG + metadata.get(i).length + COMMA_JSONTAG +
                        QUOTE_JSONTAG + "scale" + QUOTE_JSONTAG + COLON_JSONTAG + metadata.get(i).scale + COMMA_JSONTAG +
                        QUOTE_JSONTAG + "ccsid" + QUOTE_JSONTAG + COLON_JSONTAG + metadata.get(i).ccsid +
                        OBJEND_JSONTAG);
                if (i < metadata.size() - 1)
                    colsjson.append(COMMA_JSONTAG);
            }

            StringBuilder colattrjson = new StringBuilder();
            boolean usercolattr = false;
            if (request[pipeI].format.columnattrs != null) {
                for (int i = 0; i < request[pipeI].format.columnattrs.length; i++) {
                    if (usercolattr)
                        colattrjson.append(COMMA_JSONTAG);
                    colattrjson.append(OBJSTA_JSONTAG);
                    colattrjson.append(QUOTE_JSONTAG + "title" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request[pipeI].format.columnattrs[i].title + QUOTE_JSONTAG);
                    if (request[pipeI].format.columnattrs[i].xmllength != null)
                        colattrjson.append(COMMA_JSONTAG + QUOTE_JSONTAG + "xmllength" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request[pipeI].format.columnattrs[i].xmllength + QUOTE_JSONTAG);
                    if (request[pipeI].format.columnattrs[i].recordformat != null)
                        colattrjson.append(COMMA_JSONTAG + QUOTE_JSONTAG + "recordformat" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request[pipeI].format.columnattrs[i].recordformat + QUOTE_JSONTAG);
                    colattrjson.append(OBJEND_JSONTAG);
                    usercolattr = true;
                }
            }
            boolean hvtcolattr = false;
            for (int i = 0; i < metadata.size(); i++) {
                if ((DB2HVT_HEXFUNC_DATATYPES.contains("<" + metadata.get(i).coltype + ">") ||
                        metadata.get(i).coltype.equals("BLOB") ||
                        metadata.get(i).coltype.equals("DBCLOB")) &&
                        colattrjson.indexOf(
                                QUOTE_JSONTAG + "title" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + metadata.get(i).name + QUOTE_JSONTAG + COMMA_JSONTAG +
                                        QUOTE_JSONTAG + "recordformat" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + "HEX" + QUOTE_JSONTAG
                        ) == -1) {
                    if (hvtcolattr || usercolattr)
                        colattrjson.append(COMMA_JSONTAG);
                    // Same automatic HEX marking as the single-table read, without the binfile
                    // exception and with spaced braces.
                    colattrjson.append(OBJSTASP_JSONTAG + QUOTE_JSONTAG + "title" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + metadata.get(i).name + QUOTE_JSONTAG + COMMA_JSONTAG +
                            QUOTE_JSONTAG + "recordformat" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + "HEX" + QUOTE_JSONTAG + OBJENDSP_JSONTAG);
                    hvtcolattr = true;
                }
            }

            // Replace LOB dataset names in the rows with their fetched contents
            if (!rowsjson.isEmpty() && (
                    colsjson.indexOf("type\":\"CLOB\"") > -1 ||
                            colsjson.indexOf("type\":\"BLOB\"") > -1 ||
                            colsjson.indexOf("type\":\"DBCLOB\"") > -1)) {
                // LOB resolution and cleanup as in the single-table read, using the cast and
                // format maps saved for this request.
                StringBuilder deldsns = new StringBuilder();
                if (request[pipeI].out.json) {
                    try {
                        RowsStrArr rowsObject = objMap.readValue("{\"row\":[" + rowsjson + "]}", RowsStrArr.class);
                        for (int colI = 0; colI < metadata.size(); colI++) {
                            if (metadata.get(colI).coltype.equals("CLOB") ||
                                    metadata.get(colI).coltype.equals("BLOB") ||
                                    castcolattrList.get(pipeI)[colI].equals("CLOB") ||
                                    castcolattrList.get(pipeI)[colI].equals("BLOB") ||
                                    metadata.get(colI).coltype.equals("DBCLOB")) {
                                for (int i = 0; i < rowsObject.row.length; i++) {
                                    String lobdsn = rowsObject.row[i][colI];
                                    if (!metadata.get(colI).coltype.equals("BLOB") &&
                                            !castcolattrList.get(pipeI)[colI].equals("BLOB") &&
                                            !metadata.get(colI).coltype.equals("DBCLOB") &&
                                            (request[pipeI].format.recordformat == null ||
                                                    !request[pipeI].format.recordformat.equalsIgnoreCase("HEX")) &&
                                            (!fmtcolattrList.get(pipeI).containsKey(metadata.get(colI).name) ||
                                                    !fmtcolattrList.get(pipeI).get(metadata.get(colI).name).equals("HEX"))) {
                                        rowsObject.row[i][colI] = agtreq.ftpGetJson(
                                                "'" + lobdsn + "'",
                                                "<LOB><TRIMRDW>",
                                                false);
                                        agtreq.response = new StringBuilder();
                                    } else {
                                        rowsObject.row[i][colI] = agtreq.ftpGetJson(
                                                "'" + lobdsn + "'",
                                                "<TOHEXSTR><TRIMRDW>",
                                                true);
                                        agtreq.response = new StringBuilder();
                                    }
                                    if (deldsns.length() > 0)
                                        deldsns.append("|'||'" + lobdsn);
                                    else
                                        deldsns.append("'" + lobdsn);
                                }
                            }
                        }
                        rowsjson = objMap.writeValueAsString(rowsObject);
                        rowsjson = rowsjson.substring(8, rowsjson.length() - 2);
                    } catch (Exception e) {
                        System.out.println(e.toString());
                        deldsns.setLength(0);   // the rows still name the LOB data sets: keep them
                    }
                    if (deldsns.length() > 0) {
                        deldsns.append("'");
                        hvtExec(HVTCLN1.ZZAGENT_ZZI_CMD_HVTCLN1_SRC,
                                new String[]{"<%HVTDELDSNS%>"},
                                new String[]{deldsns.toString()});
                    }
                }
            }
            // Flags rebuilt for this request, since the first loop left only the last request's
            // flags.
            targetfileflags =
                    (request[pipeI].out.target.ddlfile ? QUOTE_JSONTAG + "ddlfile" + QUOTE_JSONTAG + COLON_JSONTAG + request[pipeI].out.target.ddlfile + COMMA_JSONTAG : "") +
                            (request[pipeI].out.target.dmlfile ? QUOTE_JSONTAG + "dmlfile" + QUOTE_JSONTAG + COLON_JSONTAG + request[pipeI].out.target.dmlfile + COMMA_JSONTAG : "") +
                            (request[pipeI].out.target.binfile ? QUOTE_JSONTAG + "binfile" + QUOTE_JSONTAG + COLON_JSONTAG + request[pipeI].out.target.binfile + COMMA_JSONTAG : "") +
                            (request[pipeI].out.target.csvfile ? QUOTE_JSONTAG + "csvfile" + QUOTE_JSONTAG + COLON_JSONTAG + request[pipeI].out.target.csvfile + COMMA_JSONTAG : "");
            sqlresp.append(
                    "{" +
                            QUOTE_JSONTAG + "table" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request[pipeI].in + QUOTE_JSONTAG + COMMA_JSONTAG +
                            (request[pipeI].out.json ? "" :
                                    QUOTE_JSONTAG + "target" + QUOTE_JSONTAG + COLON_JSONTAG + OBJSTA_JSONTAG +
                                            QUOTE_JSONTAG + "folder" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request[pipeI].out.target.folder + QUOTE_JSONTAG + COMMA_JSONTAG +
                                            targetfileflags +
                                            QUOTE_JSONTAG + "file" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + targetfile + QUOTE_JSONTAG +
                                            OBJEND_JSONTAG + COMMA_JSONTAG) +
                            (request[pipeI].format.recordformat != null ?
                                    QUOTE_JSONTAG + "recordformat" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request[pipeI].format.recordformat + QUOTE_JSONTAG + COMMA_JSONTAG : "") +
                            (usercolattr || hvtcolattr ?
                                    QUOTE_JSONTAG + "columnattrs" + QUOTE_JSONTAG + COLON_JSONTAG + ARRSTA_JSONTAG + colattrjson.toString() + ARREND_JSONTAG + COMMA_JSONTAG : "") +
                            QUOTE_JSONTAG + "resultset" + QUOTE_JSONTAG + COLON_JSONTAG + ARRSTA_JSONTAG +
                            OBJSTA_JSONTAG +
                            QUOTE_JSONTAG + "column" + QUOTE_JSONTAG + COLON_JSONTAG + ARRSTA_JSONTAG + colsjson.toString() + ARREND_JSONTAG +
                            (request[pipeI].out.json ? (COMMA_JSONTAG + QUOTE_JSONTAG + "row" + QUOTE_JSONTAG + COLON_JSONTAG + ARRSTA_JSONTAG + rowsjson + ARREND_JSONTAG) : "") +
                            OBJEND_JSONTAG +
                            ARREND_JSONTAG +
                            OBJEND_JSONTAG
            );
            // Results are comma-separated inside the sqlresp array.
            if (pipeI < request.length-1)
                sqlresp.append(COMMA_JSONTAG);
        }

        return "{" +
                OK200_RESP_STUB +
                RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                SQLRESP_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG +
                sqlresp.toString() +
                ARREND_JSONTAG + COMMA_JSONTAG +
                tailjson +
                MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + msgjson + ARREND_JSONTAG +
                OBJEND_JSONTAG;
    }


    /*=====================================================*
     *
     * fileList
     *
     *=====================================================*/

    @Override
    public String fileList(ZdataRequest request) {

        activityCheck();

        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);

        String tsocmd = "";
        // A data set name lists its members. Otherwise the catalog is listed for the given prefix,
        // or for the signed-on user when none is given.
        if (request.in != null)
            tsocmd = "TSOV1LISTDS '" + request.in + "' MEMBERS";
        else if (request.filter.prefix == null)
            tsocmd = "TSOV1LISTCAT LEVEL(" + mfcApp.userauth.username + ")";
        else
            tsocmd = "TSOV1LISTCAT LEVEL(" + request.filter.prefix + ")";
        String cmdresp = agtreq.runTSO(tsocmd);
        if (cmdresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                cmdresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
            System.out.println(SESSEXPD_RETRYING_MSG1);
            lastTimems = 0;
            return fileList(request);
        }
        // A VSAM data set cannot be listed this way, so the request is passed to vsamInfo with
        // source vsam.
        if ( request.in != null && cmdresp.indexOf(TARGET_FILEINFO_VSAMNOSUPP) > -1) {
            request.source = "vsam";
            return vsamInfo(request);
        }
        return "{" +
                OK200_RESP_STUB +
                (request.in != null ? QUOTE_JSONTAG + "vsam" + QUOTE_JSONTAG + ": " + "false" + COMMA_JSONTAG : "") +
                RESPOBJ_JSONLABEL + ": " + CMDRESP_JSONLABEL + COMMA_JSONTAG +
                CMDRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                (request.in != null ? QUOTE_JSONTAG + "dataset" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.in + QUOTE_JSONTAG + COMMA_JSONTAG : "") +
                cmdresp +
                OBJEND_JSONTAG +
                OBJEND_JSONTAG;
    }


    /*=====================================================*
     *
     * vsamInfo
     *
     *=====================================================*/

    @Override
    public String vsamInfo(ZdataRequest request) {

        activityCheck();

        // No name: the catalog is listed through fileList instead.
        if (request.in == null) {
            request.source = "file";
            return fileList(request);
        }

        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);

        String tsocmd = "NODETSOV1LISTCAT ENTRIES('" + request.in + "') AIX CLUSTER DATA INDEX PAGESPACE PATH ALL";
        String vsamresp = agtreq.runTSO(tsocmd);
        if (vsamresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                vsamresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
            System.out.println(SESSEXPD_RETRYING_MSG1);
            lastTimems = 0;
            return vsamInfo(request);
        }
        // A non-VSAM entry goes back to fileList with source file.
        if (request.in != null && vsamresp.startsWith(TARGET_MSG_MESSAGEARRSTUB) && vsamresp.indexOf(TARGET_VSAMINFO_NOTVSAM) > -1) {
            request.source = "file";
            return fileList(request);
        }
        if (vsamresp.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                    vsamresp.replace(CMDRESP_JSONLABEL, VSAMRESP_JSONLABEL) +
                    OBJEND_JSONTAG;
        return "{" +
                OK200_RESP_STUB +
                QUOTE_JSONTAG + "vsam" + QUOTE_JSONTAG + ": " + "true" + COMMA_JSONTAG +
                RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                VSAMRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                vsamresp +
                OBJEND_JSONTAG +
                OBJEND_JSONTAG;
    }


    /*=====================================================*
     *
     * imsList
     *
     *=====================================================*/

    @Override
    public String imsList(ZdataRequest request) {

        activityCheck();

        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);

        String imsresp;
        // No sources and no name lists the PSBs in the PSB library. A name lists the PCBs of that
        // PSB. Any source names parse the PSB and DBD source members.
        if (request.psbsource == null && request.dbdsource == null) {
            if (request.in == null) {
                imsresp = imsPsbList(request, agtreq);
            }
            else {
                imsresp = imsPcbList(request, agtreq);
            }
        }
        else {
            imsresp = imsPsbInfo(request, agtreq);
        }

        if (imsresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                imsresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
            System.out.println(SESSEXPD_RETRYING_MSG1);
            lastTimems = 0;
            return imsList(request);
        }
        if (imsresp.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + IMSRESP_JSONLABEL + COMMA_JSONTAG +
                    imsresp.replace(CMDRESP_JSONLABEL, IMSRESP_JSONLABEL) +
                    OBJEND_JSONTAG;
        return "{" +
                OK200_RESP_STUB +
                RESPOBJ_JSONLABEL + ": " + IMSRESP_JSONLABEL + COMMA_JSONTAG +
                IMSRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                (request.in != null ? QUOTE_JSONTAG + "psb" + QUOTE_JSONTAG + COLON_JSONTAG + QUOTE_JSONTAG + request.in + QUOTE_JSONTAG + COMMA_JSONTAG : "") +
                imsresp +
                OBJEND_JSONTAG +
                OBJEND_JSONTAG;
    }


    private String imsPsbList(ZdataRequest request, WebAgentRequest agtreq) {

        // Returns a bare message fragment that imsList places inside its imsresp object.
        if (config.imspsblib == null)
            return MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Config IMS psblib (imspsblib) required." +
                    QUOTE_JSONTAG + ARREND_JSONTAG;
        String imsresp =
                agtreq.runTSO("TSOV1LISTDS '" + config.imspsblib + "' MEMBERS");
        if (imsresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                imsresp.indexOf(TARGET_MSG_M00805STUB) > -1 ||
                imsresp.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
            return imsresp;
        // Keeps the listing after the 9-character "members" label, relabels it psbs and renames
        // members_total to psb_total.
        imsresp =
                QUOTE_JSONTAG + "psbs" + QUOTE_JSONTAG +
                        imsresp.substring(imsresp.indexOf("\"members\"")+9).replace("\"members_total\"", "\"psb_total\"");
        return imsresp;
    }


    private String imsPcbList(ZdataRequest request, WebAgentRequest agtreq) {

        // The IMS job needs all three libraries, so the missing ones are reported together.
        String imsconfigmsg = "";
        if (config.imsloadlib == null)
            imsconfigmsg += "Config IMS loadlib (imsloadlib) required. ";
        if (config.imspsblib == null)
            imsconfigmsg += "Config IMS psblib (imspsblib) required. ";
        if (config.imsdbdlib == null)
            imsconfigmsg += "Config IMS dbdlib (imsdbdlib) required. ";
        if (!imsconfigmsg.isEmpty())
            return MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    imsconfigmsg +
                    QUOTE_JSONTAG + ARREND_JSONTAG;

        String imsresp;
        // The first job lists the PSB. An rc above 4 or a lost session returns its reply
        // unchanged.
        String imscmd = "S             5$LISTALL";
        imsresp = imsHVTiJclExec(request, agtreq, request.in, imscmd);
        if (imsresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                imsresp.indexOf(TARGET_MSG_M00805STUB) > -1 ||
                ZiZiUtils.getIntValueOrZero(ZiZiUtils.extractKeyedValue(imsresp, "\"rc\":", "}", true)) > 4)
            return imsresp;

        // Resolve the PCB name of each DBD, cached per DBD unless a refresh is requested
        ArrayList<String> dbdlist =
                ZiZiUtils.extractKeyedValueArr(imsresp, "DBD   NAME =", "DBPCB OFFSET =");
        ArrayList<String> pcblist = new ArrayList<String>();
        for (int i = 0; i < dbdlist.size(); i++) {
            String dbdname = dbdlist.get(i);
            // A cached entry, even a null one, is reused unless args contain <REFRESHPCBLIST>.
            if (!request.options.args.contains("<REFRESHPCBLIST>") && dbd2pcbMap.containsKey(dbdname)) {
                String pcbname = dbd2pcbMap.get(dbdname);
                if (pcbname != null)
                    pcblist.add(pcbname);
                continue;
            }

            String pcbname = null;
            // A second job runs per uncached DBD, with the DBD name prefixed by 2 in the command.
            // A reply with RET CODE= yields the PCB name between PCB SELECTED = and DBD SELECTED
            // =; a blank name counts as none.
            imsresp =
                    imsHVTiJclExec(request, agtreq, request.in,
                            "S       1     <%PCB%>\";    QUEUE \"L   0001 GN".replace("<%PCB%>", "2"+dbdname));
            if (imsresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                    imsresp.indexOf(TARGET_MSG_M00805STUB) > -1 ||
                    ZiZiUtils.getIntValueOrZero(ZiZiUtils.extractKeyedValue(imsresp, "\"rc\":", "}", true)) > 4)
                return imsresp;
            if (imsresp.indexOf("RET CODE=") > -1) {
                pcbname = ZiZiUtils.extractKeyedValue(imsresp, "PCB SELECTED =", "DBD SELECTED =", true).trim();
                if (pcbname.isEmpty())
                    pcbname = null;
            }
            if (pcbname != null)
                pcblist.add(pcbname);
            // Caching null records that this DBD gave no PCB.
            dbd2pcbMap.put(dbdname, pcbname);
        }

        // Two names give "pcb": ["A","B"], "pcbcount": 2, "rc": 0.
        StringBuilder outStr = new StringBuilder();
        outStr.append("\"pcb\"" + ": " + ARRSTA_JSONTAG);
        for (int i = 0; i < pcblist.size(); i++) {
            if (i == 0)
                outStr.append(QUOTE_JSONTAG + pcblist.get(i) + QUOTE_JSONTAG);
            else
                outStr.append(COMMA_JSONTAG + QUOTE_JSONTAG + pcblist.get(i) + QUOTE_JSONTAG);
        }
        outStr.append(ARREND_JSONTAG + COMMA_JSONTAG);
        outStr.append("\"pcbcount\"" + ": " + pcblist.size() + COMMA_JSONTAG);
        outStr.append(RC_JSONLABEL + ": " + 0);
        return outStr.toString();
    }

    private String imsPsbInfo(ZdataRequest request, WebAgentRequest agtreq) {

        String psbresp = "";
        String dbdresp = "";

        // Each source member is read through the agent. An rc above 4 or a lost session returns
        // that reply.
        if (request.psbsource != null) {
            psbresp = agtreq.fileRead("'" + request.psbsource + "'");
            agtreq.response = new StringBuilder();
            if (psbresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                    psbresp.indexOf(TARGET_MSG_M00805STUB) > -1 ||
                    ZiZiUtils.getIntValueOrZero(ZiZiUtils.extractKeyedValue(psbresp, "\"rc\":", "}", true)) > 4)
                return psbresp;
        }

        if (request.dbdsource != null) {
            dbdresp = agtreq.fileRead("'" + request.dbdsource + "'");
            agtreq.response = new StringBuilder();
            if (dbdresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                    dbdresp.indexOf(TARGET_MSG_M00805STUB) > -1 ||
                    ZiZiUtils.getIntValueOrZero(ZiZiUtils.extractKeyedValue(dbdresp, "\"rc\":", "}", true)) > 4)
                return dbdresp;
        }

        if (!psbresp.isEmpty()) {
            try {
                // The data lines after the cmdresp label are parsed and turned into fields. If
                // parsing throws, the raw reply is kept and the exception printed.
                int stPos = psbresp.indexOf(TARGET_MSG_CMDRESPSTUB);
                if (stPos > -1) {
                    psbresp = psbresp.substring(stPos + TARGET_MSG_CMDRESPSTUB.length());
                    CmdResp cmdrespObj = objMap.readValue(psbresp, CmdResp.class);
                    if (cmdrespObj != null && cmdrespObj.data != null)
                        psbresp = imsPsbInfoToJson(cmdrespObj.data, ImsPsbInfo.psbSrcId);
                }
            }
            catch (Exception e) {
                System.out.println(e.toString());
            }
        }

        if (!dbdresp.isEmpty()) {
            try {
                int stPos = dbdresp.indexOf(TARGET_MSG_CMDRESPSTUB);
                if (stPos > -1) {
                    dbdresp = dbdresp.substring(stPos + TARGET_MSG_CMDRESPSTUB.length());
                    CmdResp cmdrespObj = objMap.readValue(dbdresp, CmdResp.class);
                    if (cmdrespObj != null && cmdrespObj.data != null)
                        dbdresp = imsPsbInfoToJson(cmdrespObj.data, ImsPsbInfo.dbdSrcId);
                }
            }
            catch (Exception e) {
                System.out.println(e.toString());
            }
        }

        // Output begins with rc 0 and adds the PSB and DBD parts that are present.
        StringBuilder outStr = new StringBuilder();
        outStr.append(RC_JSONLABEL + ": " + 0);
        if (!psbresp.isEmpty()) {
            outStr.append(COMMA_JSONTAG);
            outStr.append(psbresp);
        }
        if (!dbdresp.isEmpty()) {
            outStr.append(COMMA_JSONTAG);
            outStr.append(dbdresp);
        }

        return outStr.toString();
    }


    /**
     * Turns source statements into JSON fields. Lines starting with * are skipped. Each line is
     * consumed as key=value pairs, where a value runs to the next comma, or for a parenthesised
     * value to the next ")," so SENSEG=(A,B),PROCOPT=G yields (A,B) and G. Processing stops after
     * a line reading END.
     */
    private String imsPsbInfoToJson(String[] inData, int srcId) {

        ImsPsbInfo ipi = new ImsPsbInfo();
        if (srcId == ImsPsbInfo.psbSrcId)
            ipi.respJson.append("\"PSB\": { ");
        for (int i = 0; i < inData.length; i++) {

            if (inData[i].startsWith("*"))
                continue;

            int stPos;
            // Only the first pair on a line is matched against ipi.mainControl; later pairs are
            // written as they are.
            boolean setprimary = true;
            while ((stPos = inData[i].indexOf("=")) > -1 ) {
                String pKey = inData[i].substring(0, stPos);
                inData[i] = inData[i].substring(stPos + 1).trim();
                if (inData[i].startsWith("(")) {
                    if ((stPos = inData[i].indexOf("),")) > -1)
                        stPos++;
                }
                else
                    stPos = inData[i].indexOf(",");
                String pVal;
                if (stPos > -1) {
                    pVal = inData[i].substring(0, stPos);
                    inData[i] = inData[i].substring(stPos + 1);
                }
                else
                    pVal = inData[i];
                if (setprimary) {
                    // The first key is split on spaces. With two tokens the first is matched, with
                    // three the second, against control entries for this source; PCB TYPE gives
                    // tokens PCB and TYPE and matches on PCB.
                    String[] pKeys = ZiZiUtils.splitL0LT(pKey, ZiZiConstants.spacePattern);
                    int pkLen = pKeys.length;
                    int pkLastIndx = pkLen - 1;
                    setprimary = false;
                    boolean primary_fields_not_matched = true;
                    for (int jloopIndx = 0; jloopIndx < ipi.mainControl.length; jloopIndx++) {
                        if (srcId == ipi.mainControl[jloopIndx].srcId &&
                                (pkLen == 2 && pKeys[0].equalsIgnoreCase(ipi.mainControl[jloopIndx].jsonFldStr) ||
                                        pkLen == 3 && pKeys[1].equalsIgnoreCase(ipi.mainControl[jloopIndx].jsonFldStr)
                                )) {
                            primary_fields_not_matched = false;
                            ipi.processJsonField(pKeys, pVal, ipi.mainControl[jloopIndx].jsonFldIndx);
                            break;
                        }
                    }

                    // With no match the last key token is written with its value.
                    if (primary_fields_not_matched)
                        ipi.respJson.append(", \"" + pKeys[pkLastIndx] + "\": \"" + pVal + "\"");
                } else
                    ipi.respJson.append(", \"" + pKey + "\": \"" + pVal + "\"");
            }

            // The END test uses what is left of the line once its pairs were consumed.
            if (inData[i].trim().equalsIgnoreCase("END")) {
                ipi.setJsonFlags(ImsPsbInfo.endIndx);
                break;
            }
        }
        if (srcId == ImsPsbInfo.psbSrcId)
            ipi.respJson.append(" }");
        return ipi.respJson.toString();
    }


    /*=====================================================*
     *
     * cicsInfo
     *
     *=====================================================*/

    @Override
    public String cicsInfo(ZdataRequest request) {

        // Runs a CICS listing through a submitted job and polls the job's output data set for the
        // result.
        activityCheck();

        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);
        String hvtdsn = dsnDateTimeFormat.format(new Date());
        String jobsubd = "";

        if (request.in == null)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + CMDRESP_JSONLABEL + COMMA_JSONTAG +
                    CMDRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Input command required." +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;

        // Cloned so the shared template array stays unchanged; the command and the output data set
        // name are then filled in.
        String [] parameters = ZiZiConstants.ZZAGENT_CICSINFO_ZZI_JCL_SRC.clone();
        parameters[ZiZiConstants.ZZAGENT_CICSINFO_CMD_INDEX] = "LIST " + request.in;
        parameters[ZiZiConstants.ZZAGENT_CICSINFO_HVTDSN_INDEX] = parameters[ZiZiConstants.ZZAGENT_CICSINFO_HVTDSN_INDEX].replace("<%HVTDSN%>", hvtdsn);

        // Job card: none given uses the config one, and one line is used directly. Several are
        // joined so each becomes its own QUEUE statement; A and B give A";    QUEUE "B.
        if (request.options.jcljobcard==null || request.options.jcljobcard.length == 0)
            parameters[ZiZiConstants.ZZAGENT_JCL_JOBCARD_INDEX] = parameters[ZiZiConstants.ZZAGENT_JCL_JOBCARD_INDEX].replace("<%JOBCARD%>", config.jcljobcard);
        else if (request.options.jcljobcard.length == 1)
            parameters[ZiZiConstants.ZZAGENT_JCL_JOBCARD_INDEX] = parameters[ZiZiConstants.ZZAGENT_JCL_JOBCARD_INDEX].replace("<%JOBCARD%>", request.options.jcljobcard[0]);
        else if (request.options.jcljobcard.length > 1) {
            String jcljobcard = request.options.jcljobcard[0] +
                    ZiZiUtils.getStringValue("\";    QUEUE \"", request.options.jcljobcard, 1, request.options.jcljobcard.length);
            parameters[ZiZiConstants.ZZAGENT_JCL_JOBCARD_INDEX] = parameters[ZiZiConstants.ZZAGENT_JCL_JOBCARD_INDEX].replace("<%JOBCARD%>", jcljobcard);
        }

        // Every template line becomes QUEUE "line", separated by semicolons; lines X and Y give
        // QUEUE "X";    QUEUE "Y".
        int lastIndx = parameters.length - 1;
        StringBuilder jclStr = new StringBuilder();
        for (int indx = 0; indx < lastIndx; indx++) {
            jclStr.append(
                    "    QUEUE \"" + parameters[indx] + "\"" + ";"
            );
        }
        jclStr.append("    QUEUE \"" + parameters[lastIndx] + "\"");

        // The queued lines fill the job-submit template, which runZZI sends.
        parameters = ZiZiConstants.ZZAGENT_ZZI_CMD_ZZI_JCLSUB_SRC.clone();
        parameters[ZiZiConstants.ZZAGENT_ZZI_JCL_INDEX] = jclStr.toString();

        String cmdresp = agtreq.runZZI(parameters);
        // The job id text between Job and submitted is logged.
        jobsubd = ZiZiUtils.extractKeyedValue(cmdresp, "Job ", " submitted", false);
        agtreq.response = new StringBuilder();
        System.out.println(logDateTimeFormat.format(new Date()) + " - CICSINFO - " + jobsubd);

        if (cmdresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                cmdresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
            System.out.println(SESSEXPD_RETRYING_MSG1);
            lastTimems = 0;
            return cicsInfo(request);
        }
        if (cmdresp.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + CMDRESP_JSONLABEL + COMMA_JSONTAG +
                    cmdresp +
                    OBJEND_JSONTAG;

        // Poll for the job output dataset
        int loopcnt = 0;
        boolean notdone = true;
        while (notdone) {
            try { Thread.sleep(MfcConstants.CICSAPI_CMD_JCLJOB_LOOP_WAIT); } catch (InterruptedException ie) { }
            System.out.println(MfcConstants.CICSAPI_CMD_JCLJOB_LOOP_WAIT + "..." + loopcnt);
            cmdresp = agtreq.fileRead("'" + hvtdsn + "'");
            agtreq.response = new StringBuilder();
            // Stops on rc 0, while a missing rc reads as -99 and keeps polling. A missing data set
            // ends with an rc 8 message. After the loop limit the last reply is returned as it is.
            notdone = ZiZiUtils.getIntValueOrMin(ZiZiUtils.extractKeyedValue(cmdresp, "\"rc\":", "}", true), -99) != 0;
            if (cmdresp.indexOf(TARGET_HVT_DSNNOTFOUND) > -1) {
                notdone = false;
                cmdresp = CMDRESP_JSONLABEL + ": " + OBJSTASP_JSONTAG +
                        MESSAGE_JSONLABEL + ": " + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                        "Error in CICSINFO utility " + jobsubd + ". " +
                        "Please contact Example Host Support. " +
                        QUOTE_JSONTAG + ARREND_JSONTAG +
                        COMMA_JSONTAG + RC_JSONLABEL + ": " + 8 +
                        OBJEND_JSONTAG;
            }
            if (loopcnt++ > MfcConstants.CICSAPI_CMD_JCLJOB_LOOP_LIMIT)
                notdone = false;
        }
        // The output data set is deleted however the loop ended.
        mfcApp.delDsnIntTSOV1("'" + hvtdsn + "'");
        return "{" +
                OK200_RESP_STUB +
                RESPOBJ_JSONLABEL + ": " + CMDRESP_JSONLABEL + COMMA_JSONTAG +
                cmdresp +
                OBJEND_JSONTAG;
    }


    /*=====================================================*
     *
     * db2List
     *
     *=====================================================*/

    @Override
    public String db2List(ZdataRequest request) {

        activityCheck();

        int intabledotpos = -1;

        // A named table must be qualified.
        if (request.in != null) {
            intabledotpos = request.in.indexOf(".");
            if (intabledotpos == -1)
                return  "{" +
                        OK200_RESP_STUB +
                        RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                        SQLRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                        MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                        "Invalid table: " + request.in +
                        QUOTE_JSONTAG + ARREND_JSONTAG +
                        OBJEND_JSONTAG +
                        OBJEND_JSONTAG;
        }

        String query;
        // A named table lists its columns. Otherwise tables and views are listed, filtered by LIKE
        // on the prefix: AB% matches creators, and AB%.T% matches creator AB% with name T%.
        if (request.in != null)
            query = "SELECT NAME, COLTYPE, LENGTH, SCALE, CCSID, NULLS " +
                    "FROM SYSIBM.SYSCOLUMNS " +
                    "WHERE TBCREATOR = '" + request.in.substring(0, intabledotpos).replace("'", "''") + "' " +
                    "AND TBNAME = '" + request.in.substring(intabledotpos+1).replace("'", "''") + "'";
        else {
            if (request.filter.prefix == null)
                query = "SELECT CREATOR, NAME, TYPE, COLCOUNT, CARDF AS ROWCOUNT " +
                        "FROM SYSIBM.SYSTABLES " +
                        "WHERE TYPE IN ('T', 'V') " +
                        "ORDER BY 1,2";
            else {
                int dotpos = request.filter.prefix.indexOf(".");
                if (dotpos == -1)
                    query = "SELECT CREATOR, NAME, TYPE, COLCOUNT, CARDF AS ROWCOUNT " +
                            "FROM SYSIBM.SYSTABLES " +
                            "WHERE TYPE IN ('T', 'V') " +
                            "AND CREATOR LIKE '" + request.filter.prefix.replace("'", "''") + "' " +
                            "ORDER BY 1,2";
                else
                    query = "SELECT CREATOR, NAME, TYPE, COLCOUNT, CARDF AS ROWCOUNT " +
                            "FROM SYSIBM.SYSTABLES " +
                            "WHERE TYPE IN ('T', 'V') " +
                            "AND CREATOR LIKE '" + request.filter.prefix.substring(0, dotpos).replace("'", "''") + "' " +
                            "AND NAME LIKE '" + request.filter.prefix.substring(dotpos + 1).replace("'", "''") + "' " +
                            "ORDER BY 1,2";
            }
        }
        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);
        String db2ssid = request.ssid != null ? request.ssid : config.db2ssid;
        agtreq.setDB2SSID(db2ssid);
        String sqlresponse = agtreq.runSQL(query, "", "").trim();
        if (sqlresponse.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                sqlresponse.indexOf(TARGET_MSG_M00805STUB) > -1) {
            System.out.println(SESSEXPD_RETRYING_MSG1);
            lastTimems = 0;
            return db2List(request);
        }
        if (sqlresponse.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                    sqlresponse.replace(CMDRESP_JSONLABEL, SQLRESP_JSONLABEL) +
                    OBJEND_JSONTAG;
        // Reply fields follow the envelope, with the agent's opening brace dropped.
        String response =
                "{" +
                        OK200_RESP_STUB +
                        RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                        sqlresponse.substring(1);
        agtreq.response = new StringBuilder();
        // rowcountcall 2 counts every listed table with SELECT COUNT(*); any other positive value
        // counts only rows whose catalog ROWCOUNT is negative. Counting needs the reply parsed, so
        // it only runs for table lists.
        if (request.in == null && request.options.rowcountcall > 0) {
            try {
                ArrayList<String> msgresp = new ArrayList<String>();
                Response responseObject = objMap.readValue(response, Response.class);
                for (int i = 0; i < responseObject.sqlresp.resultset[0].row.length; i++) {
                    if (request.options.rowcountcall == 2 || responseObject.sqlresp.resultset[0].row[i].ROWCOUNT < 0) {
                        String sqlstr =
                                "SELECT COUNT(*) AS ROWCOUNT FROM " +
                                        responseObject.sqlresp.resultset[0].row[i].CREATOR + "." +
                                        responseObject.sqlresp.resultset[0].row[i].NAME;
                        Response sqlresponseObject =
                                objMap.readValue(agtreq.runSQL(sqlstr, "", ""), Response.class);
                        agtreq.response = new StringBuilder();
                        if (sqlresponseObject.sqlresp.resultset != null &&
                                sqlresponseObject.sqlresp.resultset[0].row != null)
                            responseObject.sqlresp.resultset[0].row[i].ROWCOUNT = sqlresponseObject.sqlresp.resultset[0].row[0].ROWCOUNT;
                        // Messages from the count queries are collected as text and placed before
                        // the original messages.
                        if (sqlresponseObject.sqlresp.message != null)
                            msgresp.add(Arrays.toString(sqlresponseObject.sqlresp.message));
                    }
                }
                if (msgresp.size() > 0) {
                    if (responseObject.sqlresp.message != null)
                        msgresp.add(Arrays.toString(responseObject.sqlresp.message));
                    responseObject.sqlresp.message =
                            msgresp.toArray(new String[msgresp.size()]);
                }
                return objMap.writeValueAsString(responseObject);
            }
            catch (Exception e) {
                // If parsing or a count fails, the uncounted reply is returned.
                System.out.println(e.toString());
                return response;
            }
        }
        return response;
    }


    /*=====================================================*
     *
     * db2Sql
     *
     *=====================================================*/

    @Override
    public String db2Sql(SqlRequest request) {

        // In MFC_IA mode every SQL statement is refused here, reads included.
        if (AgtConfigs.getMode().indexOf("<MFC_IA>") > -1)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                    SQLRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    MESSAGE_JSONLABEL + ": " + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Update actions are currently disabled on the Example Host Sandbox Server.  For more information or to arrange exclusive access, contact example host support at support@examplehost.example." +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;

        activityCheck();

        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);
        String db2ssid = request.ssid != null ? request.ssid : config.db2ssid;
        agtreq.setDB2SSID(db2ssid);
        // maxlines and rowtype are passed to the agent as given.
        String sqlresp = agtreq.runSQL(request.sql, request.maxlines, request.rowtype).trim();
        if (sqlresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                sqlresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
            System.out.println(SESSEXPD_RETRYING_MSG1);
            lastTimems = 0;
            return db2Sql(request);
        }
        if (sqlresp.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                    sqlresp.replace(CMDRESP_JSONLABEL, SQLRESP_JSONLABEL) +
                    OBJEND_JSONTAG;
        if (sqlresp.indexOf(TARGET_SQL_MAXLINES) > -1)
            sqlresp = sqlresp.replace(TARGET_SQL_MAXLINES, SQL_MAXLINES_UPDATE_MSG1);
        // Several statements give objects joined by }}{"sqlresp":{. The first 11 characters, which
        // equal the token without its leading }} and trailing {, are dropped along with the last
        // character. Each token then becomes },{ so the results form one array.
        if (sqlresp.indexOf(TARGET_SQL_PIPETOKEN) > -1)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                    SQLRESP_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG +
                    sqlresp.substring(TARGET_SQL_PIPETOKEN.length() - 3, sqlresp.length() - 1).replace(TARGET_SQL_PIPETOKEN, "},{") +
                    ARREND_JSONTAG +
                    OBJEND_JSONTAG;
        return "{" +
                OK200_RESP_STUB +
                RESPOBJ_JSONLABEL + ": " + SQLRESP_JSONLABEL + COMMA_JSONTAG +
                sqlresp.substring(1);
    }


    /*=====================================================*
     *
     * vsamCmd
     *
     *=====================================================*/

    @Override
    public String vsamCmd(VsamRequest request) {

        String vsamcmd = request.cmd.toUpperCase(Locale.ENGLISH);
        // In MFC_IA mode write, update, delete, commit and rollback are refused; the command is
        // matched upper-cased.
        if (AgtConfigs.getMode().indexOf("<MFC_IA>") > -1 &&
                ( vsamcmd.equals("WRITE") ||
                        vsamcmd.equals("UPDATE") ||
                        vsamcmd.equals("DELETE") ||
                        vsamcmd.equals("COMMIT") ||
                        vsamcmd.equals("ROLLBACK") ))
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                    VSAMRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    MESSAGE_JSONLABEL + ": " + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Update actions are currently disabled on the Example Host Sandbox Server.  For more information or to arrange exclusive access, contact example host support at support@examplehost.example." +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;

        activityCheck();
        // The connection is reused while open, so a file opened by an earlier command stays
        // usable.
        if (vsamagtreq == null || vsamagtreq.vsamCmdCom == null || vsamagtreq.vsamCmdCom.isClosed())
            vsamagtreq = new WebAgentRequest(mfcApp);
        else
            vsamagtreq.response = new StringBuilder();
        try {
            // The request is serialised with Jackson and sent as is. CONNECTIONRESET gets one
            // resend on a new connection.
            String vsamresp = vsamagtreq.runVSAM(objMap.writeValueAsString(request)).trim();
            if (vsamresp.equals("CONNECTIONRESET")) {
                vsamagtreq.vsamCmdCom.close();
                vsamagtreq = new WebAgentRequest(mfcApp);
                vsamresp = vsamagtreq.runVSAM(objMap.writeValueAsString(request)).trim();
            }
            if (vsamresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                    vsamresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
                // After a lost session only OPEN is retried. Other commands would refer to a file
                // opened in the old session, so the caller is told to reopen.
                vsamagtreq.vsamCmdCom.close();
                if (vsamcmd.equals("OPEN")) {
                    System.out.println(SESSEXPD_RETRYING_MSG1);
                    lastTimems = 0;
                    return vsamCmd(request);
                } else {
                    lastTimems = 0;
                    return "{" +
                            OK200_RESP_STUB +
                            RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                            VSAMRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                            MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                            SESSEXPD_VSAMCMD_MSG1 + QUOTE_JSONTAG + ARREND_JSONTAG +
                            OBJEND_JSONTAG +
                            OBJEND_JSONTAG;
                }
            }
            if (vsamresp.startsWith(TARGET_VSAM_DODGYERR1)) {
                vsamagtreq.vsamCmdCom.close();
                if (vsamcmd.equals("OPEN")) {
                    System.out.println(TARGET_VSAM_DODGYERR1);
                    lastTimems = 0;
                    return vsamCmd(request);
                } else {
                    lastTimems = 0;
                    return "{" +
                            OK200_RESP_STUB +
                            RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                            VSAMRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                            MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                            SESSEXPD_VSAMCMD_MSG1 + QUOTE_JSONTAG + ARREND_JSONTAG +
                            OBJEND_JSONTAG +
                            OBJEND_JSONTAG;
                }
            }
            if (vsamresp.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
                return "{" +
                        OK200_RESP_STUB +
                        RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                        vsamresp.replace(CMDRESP_JSONLABEL, VSAMRESP_JSONLABEL) +
                        OBJEND_JSONTAG;
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + VSAMRESP_JSONLABEL + COMMA_JSONTAG +
                    vsamresp.substring(1);
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }

        return EXCEPTION_RESP_JSON;
    }


    /*=====================================================*
     *
     * imsCmd
     *
     *=====================================================*/

    @Override
    public String imsCmd(ImsRequest request) {

        String imscmd = request.cmd.toUpperCase(Locale.ENGLISH);
        // In MFC_IA mode ISRT, REPL and DLET are refused.
        if (AgtConfigs.getMode().indexOf("<MFC_IA>") > -1 &&
                ( imscmd.equals("ISRT") ||
                        imscmd.equals("REPL") ||
                        imscmd.equals("DLET") ))
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + IMSRESP_JSONLABEL + COMMA_JSONTAG +
                    IMSRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    MESSAGE_JSONLABEL + ": " + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Update actions are currently disabled on the Example Host Sandbox Server.  For more information or to arrange exclusive access, contact example host support at support@examplehost.example." +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;

        activityCheck();
        if (imsagtreq == null || imsagtreq.imsCmdCom == null || imsagtreq.imsCmdCom.isClosed())
            imsagtreq = new WebAgentRequest(mfcApp);
        else
            imsagtreq.response = new StringBuilder();

        String imsid = request.imsid != null ? request.imsid : config.imsid;
        String imspsb = request.psb != null ? request.psb : config.imspsb;
        // The handle is the request's fh or the one stored for the PSB by an earlier APSB; null or
        // -1 means none.
        Integer hId = request.fh != null ? request.fh : imsagtreq.getHid(imspsb);

        // Database calls need a handle. Without one, an APSB is issued first through imsCmd
        // itself, and its reply is returned if no fh can be read from it.
        if (imscmd.equals("GN") ||
                imscmd.equals("GU") ||
                imscmd.equals("GHN") ||
                imscmd.equals("GHU") ||
                imscmd.equals("GNP") ||
                imscmd.equals("GHNP") ||
                imscmd.equals("GUR") ||
                imscmd.equals("GREC") ||
                imscmd.equals("REPL") ||
                imscmd.equals("ISRT") ||
                imscmd.equals("DLET") ||
                imscmd.equals("RLSE")
        ) {
            if (hId == null || hId == -1) {
                ImsRequest ireq = new ImsRequest();
                ireq.cmd = "apsb";
                String imsresp = imsCmd(ireq);
                imsagtreq.response = new StringBuilder();
                hId = ZiZiUtils.getIntValueOrMin(
                        ZiZiUtils.extractKeyedValue(imsresp, "\"fh\":", COMMA_JSONTAG, true,
                                3, OBJEND_JSONTAG),
                        -1);
                if (hId == -1)
                    return imsresp;
            }
            request.fh = hId;
        }
        else if (imscmd.equals("DPSB")) {
            // DPSB defaults to the stored handle, and APSB and TERM default the PSB and IMS id
            // from the config.
            if (request.fh == null)
                request.fh = hId;
        }
        else if (imscmd.equals("APSB")) {
            if (request.psb == null)
                request.psb = imspsb;
            if (request.imsid == null)
                request.imsid = imsid;
        }
        else if (imscmd.equals("TERM")) {
            if (request.imsid == null)
                request.imsid = imsid;
        }

        // The SSA array is copied into ssa1 to ssa15 for serialisation; entries past the fifteenth
        // are dropped.
        if (request.ssa != null) {
            for (int i = 0; i < request.ssa.length; i++) {
                if (i == 0)
                    request.ssa1 = request.ssa[i];
                else if (i == 1)
                    request.ssa2 = request.ssa[i];
                else if (i == 2)
                    request.ssa3 = request.ssa[i];
                else if (i == 3)
                    request.ssa4 = request.ssa[i];
                else if (i == 4)
                    request.ssa5 = request.ssa[i];
                else if (i == 5)
                    request.ssa6 = request.ssa[i];
                else if (i == 6)
                    request.ssa7 = request.ssa[i];
                else if (i == 7)
                    request.ssa8 = request.ssa[i];
                else if (i == 8)
                    request.ssa9 = request.ssa[i];
                else if (i == 9)
                    request.ssa10 = request.ssa[i];
                else if (i == 10)
                    request.ssa11 = request.ssa[i];
                else if (i == 11)
                    request.ssa12 = request.ssa[i];
                else if (i == 12)
                    request.ssa13 = request.ssa[i];
                else if (i == 13)
                    request.ssa14 = request.ssa[i];
                else if (i == 14)
                    request.ssa15 = request.ssa[i];
            }
        }

        try {
            // Sent on the kept connection; CONNECTIONRESET gets one resend on a new one.
            String imsresp = imsagtreq.runIMS(objMap.writeValueAsString(request)).trim();
            if (imsresp.equals("CONNECTIONRESET")) {
                imsagtreq.imsCmdCom.close();
                imsagtreq = new WebAgentRequest(mfcApp);
                imsresp = imsagtreq.runIMS(objMap.writeValueAsString(request)).trim();
            }
            if (imsresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                    imsresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
                // Lost session or broken exchange: only APSB is retried. Other calls need the lost
                // PSB allocation, so SESSEXPD_IMSCMD_MSG2 is returned.
                imsagtreq.imsCmdCom.close();
                if (imscmd.equals("APSB")) {
                    System.out.println(SESSEXPD_RETRYING_MSG1);
                    lastTimems = 0;
                    return imsCmd(request);
                } else {
                    lastTimems = 0;
                    return "{" +
                            OK200_RESP_STUB +
                            RESPOBJ_JSONLABEL + ": " + IMSRESP_JSONLABEL + COMMA_JSONTAG +
                            IMSRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                            MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                            SESSEXPD_IMSCMD_MSG2 + QUOTE_JSONTAG + ARREND_JSONTAG +
                            OBJEND_JSONTAG +
                            OBJEND_JSONTAG;
                }
            }
            if (imsresp.startsWith(TARGET_DODGYERR1) || imsresp.indexOf(TARGET_MR1063) > -1) {
                imsagtreq.imsCmdCom.close();
                if (imscmd.equals("APSB")) {
                    if (imsresp.startsWith(TARGET_DODGYERR1))
                        System.out.println(TARGET_DODGYERR1);
                    if (imsresp.indexOf(TARGET_MR1063) > -1)
                        System.out.println(TARGET_MR1063);
                    lastTimems = 0;
                    return imsCmd(request);
                } else {
                    lastTimems = 0;
                    return "{" +
                            OK200_RESP_STUB +
                            RESPOBJ_JSONLABEL + ": " + IMSRESP_JSONLABEL + COMMA_JSONTAG +
                            IMSRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                            MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                            SESSEXPD_IMSCMD_MSG2 + QUOTE_JSONTAG + ARREND_JSONTAG +
                            OBJEND_JSONTAG +
                            OBJEND_JSONTAG;
                }
            }
            if (imsresp.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
                return "{" +
                        OK200_RESP_STUB +
                        RESPOBJ_JSONLABEL + ": " + IMSRESP_JSONLABEL + COMMA_JSONTAG +
                        imsresp.replace(CMDRESP_JSONLABEL, IMSRESP_JSONLABEL) +
                        OBJEND_JSONTAG;
            // APSB stores the returned fh for the PSB. DPSB, TERM or TALL with rc at most 4 store
            // -1, so the next database call allocates again.
            if (imscmd.equals("APSB"))
                imsagtreq.putHid(imspsb,
                        ZiZiUtils.getIntValueOrMin(
                                ZiZiUtils.extractKeyedValue(imsresp, "\"fh\":", COMMA_JSONTAG, true,
                                        3, OBJEND_JSONTAG),
                                -1)
                );
            else if ((imscmd.equals("DPSB") ||
                    imscmd.equals("TERM") ||
                    imscmd.equals("TALL")) &&
                    ZiZiUtils.getIntValueOrZero(ZiZiUtils.extractKeyedValue(imsresp, "\"rc\":", "}", true)) <= 4)
                imsagtreq.putHid(imspsb, -1);
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + IMSRESP_JSONLABEL + COMMA_JSONTAG +
                    imsresp.substring(1);
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }

        return EXCEPTION_RESP_JSON;
    }

    /**
     * Runs one IMS command through a submitted job and returns the job's output read from a
     * temporary data set. It returns the submission reply instead when the session was lost or the
     * agent answered with cmdresp. Config imsloadlib, imspsblib and imsdbdlib must be set; the PSB
     * and libraries are upper-cased into the template.
     */
    private String imsHVTiJclExec(ZdataRequest request, WebAgentRequest agtreq, String imspsb, String imscmd) {

        String hvtdsn = dsnDateTimeFormat.format(new Date());
        String jobsubd = "";
        String logdttm = "";

        String [] parameters = ZiZiConstants.ZZAGENT_IMSAPI01_ZZI_JCL_SRC.clone();
        parameters[ZiZiConstants.ZZAGENT_IMSAPI01_CMD_INDEX] = imscmd;
        parameters[ZiZiConstants.ZZAGENT_IMSAPI01_HVTDSN_INDEX] = parameters[ZiZiConstants.ZZAGENT_IMSAPI01_HVTDSN_INDEX].replace("<%HVTDSN%>", hvtdsn);
        parameters[ZiZiConstants.ZZAGENT_IMSAPI01_PSB_INDEX] = parameters[ZiZiConstants.ZZAGENT_IMSAPI01_PSB_INDEX].replace("<%IMSPSB%>", imspsb.toUpperCase(Locale.ENGLISH));
        parameters[ZiZiConstants.ZZAGENT_IMSAPI01_IMSLIB_INDEX] = parameters[ZiZiConstants.ZZAGENT_IMSAPI01_IMSLIB_INDEX].replace("<%IMSLOADLIB%>", config.imsloadlib.toUpperCase(Locale.ENGLISH));
        parameters[ZiZiConstants.ZZAGENT_IMSAPI01_PSBLIB_INDEX] = parameters[ZiZiConstants.ZZAGENT_IMSAPI01_PSBLIB_INDEX].replace("<%IMSPSBLIB%>", config.imspsblib.toUpperCase(Locale.ENGLISH));
        parameters[ZiZiConstants.ZZAGENT_IMSAPI01_DBDLIB_INDEX] = parameters[ZiZiConstants.ZZAGENT_IMSAPI01_DBDLIB_INDEX].replace("<%IMSDBDLIB%>", config.imsdbdlib.toUpperCase(Locale.ENGLISH));

        // Job card lines are handled as in cicsInfo.
        if (request.options.jcljobcard==null || request.options.jcljobcard.length == 0)
            parameters[ZiZiConstants.ZZAGENT_JCL_JOBCARD_INDEX] = parameters[ZiZiConstants.ZZAGENT_JCL_JOBCARD_INDEX].replace("<%JOBCARD%>", config.jcljobcard);
        else if (request.options.jcljobcard.length == 1)
            parameters[ZiZiConstants.ZZAGENT_JCL_JOBCARD_INDEX] = parameters[ZiZiConstants.ZZAGENT_JCL_JOBCARD_INDEX].replace("<%JOBCARD%>", request.options.jcljobcard[0]);
        else if (request.options.jcljobcard.length > 1) {
            String jcljobcard = request.options.jcljobcard[0] +
                    ZiZiUtils.getStringValue("\";    QUEUE \"", request.options.jcljobcard, 1, request.options.jcljobcard.length);
            parameters[ZiZiConstants.ZZAGENT_JCL_JOBCARD_INDEX] = parameters[ZiZiConstants.ZZAGENT_JCL_JOBCARD_INDEX].replace("<%JOBCARD%>", jcljobcard);
        }

        int lastIndx = parameters.length - 1;
        StringBuilder jclStr = new StringBuilder();
        for (int indx = 0; indx < lastIndx; indx++) {
            jclStr.append(
                    "    QUEUE \"" + parameters[indx] + "\"" + ";"
            );
        }
        jclStr.append("    QUEUE \"" + parameters[lastIndx] + "\"");

        parameters = ZiZiConstants.ZZAGENT_ZZI_CMD_ZZI_JCLSUB_SRC.clone();
        parameters[ZiZiConstants.ZZAGENT_ZZI_JCL_INDEX] = jclStr.toString();

        String imsresp = agtreq.runZZI(parameters);
        jobsubd = ZiZiUtils.extractKeyedValue(imsresp, "Job ", " submitted", false);
        logdttm = logDateTimeFormat.format(new Date());
        agtreq.response = new StringBuilder();
        System.out.println(logdttm + " - IMSINFO - " + jobsubd);

        if (imsresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                imsresp.indexOf(TARGET_MSG_M00805STUB) > -1)
            return imsresp;
        if (imsresp.indexOf(TARGET_MSG_CMDRESPSTUB) > -1)
            return imsresp;

        // Poll for the job output dataset
        int loopcnt = 0;
        boolean notdone = true;
        while (notdone) {
            try { Thread.sleep(MfcConstants.IMSAPI_CMD_JCLJOB_LOOP_WAIT); } catch (InterruptedException ie) { }
            System.out.println(MfcConstants.IMSAPI_CMD_JCLJOB_LOOP_WAIT + "..." + loopcnt);
            imsresp = agtreq.fileRead("'" + hvtdsn + "'");
            agtreq.response = new StringBuilder();
            // Polling as in cicsInfo; an empty data array also ends it, with an rc 8 message
            // naming the log time.
            notdone = ZiZiUtils.getIntValueOrMin(ZiZiUtils.extractKeyedValue(imsresp, "\"rc\":", "}", true), -99) != 0;
            if (imsresp.indexOf(TARGET_HVT_DSNNOTFOUND) > -1 || imsresp.indexOf(TARGET_HVT_DSNEMPTY) > -1) {
                notdone = false;
                imsresp = IMSRESP_JSONLABEL + ": " + OBJSTASP_JSONTAG +
                        MESSAGE_JSONLABEL + ": " + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                        "Error in IMSINFO utility - " + logdttm + ". " +
                        "Please contact Example Host Support. " +
                        QUOTE_JSONTAG + ARREND_JSONTAG +
                        COMMA_JSONTAG + RC_JSONLABEL + ": " + 8 +
                        OBJEND_JSONTAG;
            }
            if (loopcnt++ > MfcConstants.IMSAPI_CMD_JCLJOB_LOOP_LIMIT)
                notdone = false;
        }
        // The output data set is deleted however the loop ended.
        mfcApp.delDsnIntTSOV1("'" + hvtdsn + "'");
        return imsresp;
    }


    /*=====================================================*
     *
     * fileCmd
     *
     *=====================================================*/

    @Override
    public String fileCmd(FileRequest request) {

        activityCheck();
        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);
        String cmdresp = "";

        if (request.dsn == null)
            return "{" +
                    OK200_RESP_STUB +
                    RESPOBJ_JSONLABEL + ": " + CMDRESP_JSONLABEL + COMMA_JSONTAG +
                    CMDRESP_JSONLABEL + COLON_JSONTAG + OBJSTA_JSONTAG +
                    MESSAGE_JSONLABEL + COLON_JSONTAG + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                    "Input file required." +
                    QUOTE_JSONTAG + ARREND_JSONTAG +
                    OBJEND_JSONTAG +
                    OBJEND_JSONTAG;

        // dsn is normalised to single quotes as in fileRead, and likedsn too when given.
        if (request.dsn.startsWith("\""))
            request.dsn = "'" + request.dsn.substring(1);
        if (request.dsn.endsWith("\""))
            request.dsn = request.dsn.substring(0, request.dsn.length()-1) + "'";
        if (!request.dsn.startsWith("'"))
            request.dsn = "'" + request.dsn;
        if (!request.dsn.endsWith("'"))
            request.dsn = request.dsn + "'";

        if (request.likedsn != null) {
            if (request.likedsn.startsWith("\""))
                request.likedsn = "'" + request.likedsn.substring(1);
            if (request.likedsn.endsWith("\""))
                request.likedsn = request.likedsn.substring(0, request.likedsn.length()-1) + "'";
            if (!request.likedsn.startsWith("'"))
                request.likedsn = "'" + request.likedsn;
            if (!request.likedsn.endsWith("'"))
                request.likedsn = request.likedsn + "'";
        }


        // Command matched lower-cased; unknown commands get an error message in cmdresp.
        switch (request.cmd.toLowerCase(Locale.ENGLISH)) {
            case "write":
                // In MFC_IA mode writes are allowed only to names starting with the third
                // screening string, compared upper-cased.
                if (AgtConfigs.getMode().indexOf("<MFC_IA>") > -1 &&
                		!request.dsn.toUpperCase(Locale.ENGLISH).startsWith(AgtConfigs.getMFCSCRN3()))
                {
                    cmdresp = CMDRESP_JSONLABEL + ": " + OBJSTASP_JSONTAG +
                            MESSAGE_JSONLABEL + ": " + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                            "Update actions are currently disabled on the Example Host Sandbox Server.  request.cmd: " + request.cmd +
                            " , " + " request.dsn: " + request.dsn + ". " +
                            "For more information or to arrange exclusive access, contact example host support at support@examplehost.example." +
                            QUOTE_JSONTAG + " " + ARREND_JSONTAG +
                            OBJENDSP_JSONTAG;
                } else {
                    cmdresp = agtreq.fileWrite(request.dsn, request.data);
                    if (cmdresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                            cmdresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
                        System.out.println(SESSEXPD_RETRYING_MSG1);
                        lastTimems = 0;
                        return fileCmd(request);
                    }
                }
                break;

            case "delete":
                // Deletes follow the same MFC_IA name rule as writes.
                if (AgtConfigs.getMode().indexOf("<MFC_IA>") > -1 &&
                		!request.dsn.toUpperCase(Locale.ENGLISH).startsWith(AgtConfigs.getMFCSCRN3()))
                {
                    cmdresp = CMDRESP_JSONLABEL + ": " + OBJSTASP_JSONTAG +
                            MESSAGE_JSONLABEL + ": " + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                            "Update actions are currently disabled on the Example Host Sandbox Server.  request.cmd: " + request.cmd +
                            " , " + " request.dsn: " + request.dsn + ". " +
                            "For more information or to arrange exclusive access, contact example host support at support@examplehost.example." +
                            QUOTE_JSONTAG + " " + ARREND_JSONTAG +
                            OBJENDSP_JSONTAG;
                } else {
                    cmdresp = agtreq.runTSO("TSOV1DELETE " + request.dsn);
                    if (cmdresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                            cmdresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
                        System.out.println(SESSEXPD_RETRYING_MSG1);
                        lastTimems = 0;
                        return fileCmd(request);
                    }
                }
                break;

            case "create":
                // Create allocates the new data set like likedsn and frees it in the same pipe.
                String[] tsocmdpipe = new String[]{
                        new StringBuilder()
                                .append("TSOV1ALLOCATE DATASET(")
                                .append(request.dsn)
                                .append(") ")
                                .append("NEW LIKE")
                                .append("(")
                                .append(request.likedsn)
                                .append(")").toString(),
                        "TSOV1FREE DATASET(" + request.dsn + ")"
                };
                cmdresp = agtreq.runTSO(tsocmdpipe);
                if (cmdresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                        cmdresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
                    System.out.println(SESSEXPD_RETRYING_MSG1);
                    lastTimems = 0;
                    return fileCmd(request);
                }
                break;
            default:
                cmdresp = CMDRESP_JSONLABEL + ": " + OBJSTASP_JSONTAG +
                        MESSAGE_JSONLABEL + ": " + ARRSTA_JSONTAG + QUOTE_JSONTAG +
                        "'" + request.cmd + "' is not a valid file command. Supported commands include; delete, create, write." +
                        QUOTE_JSONTAG + ARREND_JSONTAG +
                        OBJENDSP_JSONTAG;
        }

        return "{" +
                OK200_RESP_STUB +
                RESPOBJ_JSONLABEL + ": " + CMDRESP_JSONLABEL + COMMA_JSONTAG +
                cmdresp +
                OBJEND_JSONTAG;
    }


    /*=====================================================*
     *
     * tsoCmd
     *
     *=====================================================*/

    @Override
    public String tsoCmd(TsoRequest request) {
        // ZZICMD and ZZICMDJCL go to zziCmd without a TSO prefix.
        if (request.cmd.equalsIgnoreCase("ZZICMD") || request.cmd.equalsIgnoreCase("ZZICMDJCL"))
            return zziCmd(request);
        activityCheck();

        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);
        String tsocmd = request.cmd.toUpperCase(Locale.ENGLISH);
        // EXEC and SUBMIT use version 0 unless version 2 was chosen.
        if ((tsocmd.startsWith("EXEC") || tsocmd.startsWith("SUBMIT"))
                && request.cmdversion != 2)
            request.cmdversion = 0;
        String cmdpref;
        // The version picks the prefix, joined to the upper-cased command without a space: 0 gives
        // TSOV1, 1 gives NODETSOV1, any other none. listcat at version 1 sends NODETSOV1LISTCAT.
        if (request.cmdversion == 0)
            cmdpref = "TSOV1";
        else if (request.cmdversion == 1)
            cmdpref = "NODETSOV1";
        else
            cmdpref= "";
        String cmdresp = agtreq.runTSO(cmdpref +
                tsocmd +
                (request.parameters==null?"":ZiZiUtils.getStringValue(SPC, request.parameters))
        );
        if (cmdresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                cmdresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
            System.out.println(SESSEXPD_RETRYING_MSG1);
            lastTimems = 0;
            return tsoCmd(request);
        }
        else if (cmdresp.indexOf(TARGET_TSO_UNSUPPFUNC) > -1) {
            // An unsupported-function reply is retried with version 2, that is with no prefix.
            request.cmdversion = 2;
            return tsoCmd(request);
        }
        // A reply not already labelled cmdresp is wrapped as its message array.
        return "{" +
                OK200_RESP_STUB +
                RESPOBJ_JSONLABEL + ": " + CMDRESP_JSONLABEL + COMMA_JSONTAG +
                (cmdresp.startsWith(TARGET_MSG_CMDRESPSTUB) ? cmdresp :
                        CMDRESP_JSONLABEL + ": " + OBJSTASP_JSONTAG +
                                MESSAGE_JSONLABEL + ": " + ARRSTA_JSONTAG +
                                cmdresp +
                                ARREND_JSONTAG +
                                OBJENDSP_JSONTAG) +
                OBJEND_JSONTAG;
    }

    /**
     * ZZICMDJCL turns each parameter into a QUEUE line and puts the lines into the job-submit
     * template. cmd then becomes ZZICMD, so a retry after a lost session does not wrap the lines
     * again.
     */
    @Override
    public String zziCmd(TsoRequest request) {

        activityCheck();
        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);
        if (request.cmd.equalsIgnoreCase("ZZICMDJCL")) {
            int lastIndx = request.parameters.length - 1;
            StringBuilder jclStr = new StringBuilder();
            for (int indx = 0; indx < lastIndx; indx++) {
                jclStr.append(
                        "    QUEUE \"" + request.parameters[indx] + "\"" + ";"
                );
            }
            jclStr.append("    QUEUE \"" + request.parameters[lastIndx] + "\"");
            request.parameters = ZiZiConstants.ZZAGENT_ZZI_CMD_ZZI_JCLSUB_SRC.clone();
            request.parameters[ZiZiConstants.ZZAGENT_ZZI_JCL_INDEX] = jclStr.toString();
            request.cmd = "ZZICMD";
        }
        String cmdresp;
        // No parameters sends an empty command; one is sent as a string, several as an array.
        if (request.parameters == null)
            cmdresp = agtreq.runZZI("");
        else if (request.parameters.length == 1)
            cmdresp = agtreq.runZZI(request.parameters[0]);
        else
            cmdresp = agtreq.runZZI(request.parameters);
        if (cmdresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                cmdresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
            System.out.println(SESSEXPD_RETRYING_MSG1);
            lastTimems = 0;
            return zziCmd(request);
        }
        return "{" +
                OK200_RESP_STUB +
                RESPOBJ_JSONLABEL + ": " + CMDRESP_JSONLABEL + COMMA_JSONTAG +
                (cmdresp.startsWith(TARGET_MSG_CMDRESPSTUB) ? cmdresp :
                        CMDRESP_JSONLABEL + ": " + OBJSTASP_JSONTAG +
                                MESSAGE_JSONLABEL + ": " + ARRSTA_JSONTAG +
                                cmdresp +
                                ARREND_JSONTAG +
                                OBJENDSP_JSONTAG) +
                OBJEND_JSONTAG;
    }


    /*=====================================================*
     *
     * sdsfCmd
     *
     *=====================================================*/

    @Override
    public String sdsfCmd(SdsfRequest request) {

        activityCheck();

        WebAgentRequest agtreq = new WebAgentRequest(mfcApp);
        String cmdresp;
        // A row action is sent along with the command; b is mapped to JDS.
        if (request.rowaction != null && !request.rowaction.isEmpty()) {
            String rowact = request.rowaction;
            if (rowact.equalsIgnoreCase("b"))
                rowact = "JDS";
            cmdresp = agtreq.runSDSF(rowact,
                        request.cmd.toUpperCase(Locale.ENGLISH),
                        request.parameters
            );
        }
        else
            cmdresp = agtreq.runSDSF(request.cmd.toUpperCase(Locale.ENGLISH),
                    request.parameters
            );
        if (cmdresp.indexOf(TARGET_MSG_SESSEXPD) > -1 ||
                cmdresp.indexOf(TARGET_MSG_M00805STUB) > -1) {
            System.out.println(SESSEXPD_RETRYING_MSG1);
            lastTimems = 0;
            return sdsfCmd(request);
        }
        return "{" +
                OK200_RESP_STUB +
                RESPOBJ_JSONLABEL + ": " + CMDRESP_JSONLABEL + COMMA_JSONTAG +
                cmdresp +
                OBJEND_JSONTAG;
    }


    /*=====================================================*
     *
     * logoff
     *
     *=====================================================*/

    @Override
    public String logoff(ServiceRequest request) {
        // Only acknowledges the request; no connection is closed here.
        return "{" +
                OK200_RESP_STUB2 +
                OBJEND_JSONTAG;
    }


    /*=====================================================*
     *
     * destroy
     *
     *=====================================================*/

    @Override
    public void destroy() {
        // Closes the kept VSAM and IMS connections and releases mfcApp.
        if (vsamagtreq != null && vsamagtreq.vsamCmdCom != null)
            vsamagtreq.vsamCmdCom.close();
        if (imsagtreq != null && imsagtreq.imsCmdCom != null)
            imsagtreq.imsCmdCom.close();
        if (mfcApp != null)
            mfcApp.exitCleanup();
    }


    /*=====================================================*
     *
     * hvtExec
     *
     *=====================================================*/

    private String hvtExec(WebAgentRequest agtreq, String[] hvtsrc, String[] hvtsrcargkeys, String[] hvtsrcargvals) {

        // The template is cloned so the shared constant stays unchanged. Key i is replaced only in
        // line i, so the key arrays must follow the template's line order. The lines are joined
        // with semicolons and run with a reply.
        String[] zzicmdsrc = hvtsrc.clone();
        for (int i = 0; i < hvtsrcargkeys.length; i++)
            zzicmdsrc[i] = zzicmdsrc[i].replace(hvtsrcargkeys[i], hvtsrcargvals[i]);

        return agtreq.runZZI(ZiZiUtils.getStringValue(zzicmdsrc, ";"));
    }

    /**
     * Same substitution, run through mfcApp without returning a reply; used for the LOB data set
     * cleanup.
     */
    private void hvtExec(String[] hvtsrc, String[] hvtsrcargkeys, String[] hvtsrcargvals) {

        String[] zzicmdsrc = hvtsrc.clone();
        for (int i = 0; i < hvtsrcargkeys.length; i++)
            zzicmdsrc[i] = zzicmdsrc[i].replace(hvtsrcargkeys[i], hvtsrcargvals[i]);

        mfcApp.execRxAppIntZZICMD(ZiZiUtils.getStringValue(zzicmdsrc, ";"));
    }

    /**
     * True only when file resolves strictly inside folder after both are made absolute and
     * normalised. With folder /out, a.txt passes while ../a.txt and an empty name fail; an invalid
     * path string fails instead of throwing.
     */
    private static boolean isInsideFolder(String folder, String file) {
        try {
            Path base = Paths.get(folder).toAbsolutePath().normalize();
            Path target = base.resolve(file).normalize();
            return !target.equals(base) && target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Breaks a long SQL fragment into concatenated pieces. After each run of at least hvtwidth
     * characters, delim plus concat is inserted before the next space, and the result starts with
     * delim. With width 40 and a space at 45, |'||' goes in before that space and the search
     * resumes 40 characters past the insertion. Empty input comes back empty, with no leading
     * delim.
     */
    private String hvtWrap(String cmdstr, int hvtwidth, String hvtdelim, String rexxconcat) {

        if (cmdstr.isEmpty())
            return cmdstr;

        StringBuilder hvtstr = new StringBuilder(cmdstr);
        String tokdlm = hvtdelim + rexxconcat;
        for (int pos = 0; pos < hvtstr.length() - hvtwidth; pos += tokdlm.length()) {
            pos = hvtstr.indexOf(SPC, pos + hvtwidth);
            if (pos == -1)
                break;
            hvtstr.insert(pos, tokdlm);
        }

        return hvtdelim + hvtstr.toString();
    }


    /*=====================================================*
     *
     * activityCheck
     *
     *=====================================================*/

    private void activityCheck() {

        // More than 1,200,000 ms (20 minutes) since the last check, or lastTimems at 0, rebuilds
        // the connection from the current config and reruns initAgt. That reallocates copybooks
        // and clears the VSAM path flag. The time is then recorded, so each check also counts as
        // activity.
        long nowTimems = new Date().getTime();
        System.out.println(nowTimems + " -- accheck");
        if (nowTimems - lastTimems > 1200000) {
            System.out.println(nowTimems + " -- accheck new");
            mfcApp.exitCleanup();
            mfcApp = new MFCapp(new String[]{
                    config.ondemand_host,
                    config.ondemand_port,
                    config.tsouser,
                    config.tsopass,
                    config.ondemand_ftpport
            });
            initAgt();
        }
        lastTimems = nowTimems;
    }
}
