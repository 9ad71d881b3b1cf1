/*
 * Gathers the command words, separators, reply tags, key lists, REXX and JCL line templates and
 * precompiled regex patterns shared by the agent code. Most values are independent literals, but
 * several are linked: each *_LEN field is derived from its string, each *_INDEX field must point
 * at the placeholder line inside its template array, and some key lists overlap. Loading the class
 * reads MFCapp.res to fill FTP_DEFAULT_PORT, so that resource holder must be ready before any
 * member that needs class initialization is first used.
 */
package mfc.constants;

import java.util.regex.Pattern;

import mfc.MFCapp;

/**
 * Holds only static members. String and int fields set from constant expressions are compile-time
 * constants, inlined at each use site, so reading them does not initialize the class. Touching an
 * array, a Pattern or FTP_DEFAULT_PORT does initialize it.
 */
public class ZiZiConstants {

	// ZZTAG <ZZ
    public static final String ZZTAG = "<ZZ";
    /**
     * Equals 3. Every <ZZ...> tag below is written out as its own literal rather than built from
     * ZZTAG, so changing ZZTAG does not change them.
     */
    public static final int ZZTAG_LEN = ZZTAG.length();
    public static final String EDITOR_NEWLINE = "\n";
    /**
     * Platform dependent, for example "\r\n" on Windows, unlike EDITOR_NEWLINE, which is always a
     * single line feed.
     */
    public static final String LINESEPARATOR = System.lineSeparator();
    public static final String JSON_BOUNDARY_QUOTE = "\"";
    public static final int FTP_DEFAULT_PORT_INT = 0;
    /**
     * Read during static initialization. If MFCapp.res is not yet set or the lookup throws, class
     * initialization fails with ExceptionInInitializerError, and later uses of the class fail with
     * NoClassDefFoundError.
     */
    public static final String FTP_DEFAULT_PORT = MFCapp.res.getString("FTP_DEFAULTPORT_TEXT1");
    /**
     * Java charset name for the EBCDIC code page 1047, as accepted by Charset.forName and
     * String.getBytes(String).
     */
    public static final String EBCDIC_CODE_PAGE = "Cp1047";
 
    /**
     * The standard Base64 alphabet in index order: value 0 is 'A', 25 is 'Z', 26 is 'a', 52 is
     * '0', 62 is '+' and 63 is '/'.
     */
    public static final char[] BASE64_CHSET_01 = new char[]{ 'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q',
                                                    'R','S','T','U','V','W','X','Y','Z','a','b','c','d','e','f','g','h','i',
                                                    'j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z',
                                                    '0','1','2','3','4','5','6','7','8','9','+','/'    };

    public static final char[] BASE64_CHSET_02 = new char[]{ '/','D','U','b','P','T','e','4','s','x','k','N','q','Y','+','y',
                                                    'd','a','K','R','7','H','J','t','0','C','3','2','u','E','X','A','B',
                                                    'g','v','M','5','h','I','c','p','W','9','n','z','8','6','m','o','r',
                                                    'G','f','i','S','w','Z','l','1','L','V','O','F','Q','j' };

    public static final char[] BASE64_CHSET_03 = new char[]{ 'Y','q','S','V','1','Q','/','4','N','W','e','F','m','I','k','8',
                                                    'v','E','U','i','r','l','C','H','0','j','n','f','7','w','6','d','o',
                                                    'G','a','g','P','B','O','9','c','M','+','T','t','h','J','u','z','Z',
                                                    'K','X','3','y','D','L','5','A','p','b','2','s','x','R' };

    /**
     * 64 entries built from one ten-character run repeated, so it holds only ten distinct
     * characters.
     */
    public static final char[] BASE64_CHSET_04 = new char[]{ '4','7','9','+','D','Q','Y','g','m','u','4','7','9','+',
                                                   'D','Q','Y','g','m','u','4','7','9','+',
                                                   'D','Q','Y','g','m','u','4','7','9','+',
                                                   'D','Q','Y','g','m','u','4','7','9','+',
                                                   'D','Q','Y','g','m','u','4','7','9','+',
                                                   'D','Q','Y','g','m','u','4','7','9','+' };

    public static final String JAVA_PLATFORM_BUILD_VERSION = "V20211004";
    /**
     * This value and the next two are all ";". vsamCmdTokenPattern and imsCmdTokenPattern are
     * compiled from the same literal separately, so changing a token string here does not change
     * those patterns.
     */
    public static final String APP_DEFAULT_SQL_TERMINATOR = ";";
    public static final String APP_DEFAULT_VSAMCMD_TOKEN = ";";
    public static final String APP_DEFAULT_IMSCMD_TOKEN = ";";

    /**
     * Each option is wrapped in angle brackets, which sets it apart from ordinary argument text.
     */
    public static final String API_ARG_LOB_OPTION = "<LOB>";
    public static final String API_ARG_LOB_TOHEXSTR_OPTION = "<TOHEXSTR>";
    public static final String API_ARG_LOB_TRIMRDW_OPTION = "<TRIMRDW>";
    public static final String API_ARG_BYTEMASSAGE_OPTION = "<BYTEMASSAGE>";
	public static final String API_COPYBOOK_DDNAME = "COPYBPDS";

	/**
	 * The same "\n" as EDITOR_NEWLINE, but defined separately, so the two can diverge.
	 */
	public static final String ZZAGENT_CMD_TOKEN = "\n";
    public static final String ZZAGENT_CMDARGS_TOKEN = ",";
    /**
     * A backspace control character (U+0008), which does not occur in ordinary typed text.
     */
    public static final String ZZAGENT_ESCB_TOKEN = "\b";
    /**
     * Ends with '=', so a value is appended directly: "MAXLINES=" + 500 gives "MAXLINES=500".
     * ROWTYPE= below works the same way.
     */
    public static final String ZZAGENT_CMD_LIMIT = "MAXLINES=";
    public static final String ZZAGENT_CMD_ROWTYPE = "ROWTYPE=";
    public static final String ZZAGENT_AUTH_GENTOKEN = "GENTOKEN";
    public static final String ZZAGENT_AUTH_NOSIM = "NOSIM";
    public static final String ZZAGENT_EXIT = "EXIT";
    public static final String ZZAGENT_MESSAGE = "MESSAGE";
    public static final String ZZAGENT_MESSAGE_INFO = "INFO";
    public static final String ZZAGENT_MESSAGE_WARN = "WARN";
    public static final String ZZAGENT_MESSAGE_ERROR = "ERROR";
    public static final String ZZAGENT_MESSAGE_SESSEXPD = "SESSEXPD";
    public static final String ZZAGENT_MESSAGE_PSWDEXPD = "PSWDEXPD";
    public static final String ZZAGENT_MESSAGE_CONNRESET = "CONNECTIONRESET";
    public static final String ZZAGENT_MESSAGE_CONNERROR = "CONNECTIONERROR";
    public static final String ZZAGENT_TSO_CMD = "TSOCMD";
    public static final String ZZAGENT_TSO_CMD_TSOV1PREF = "TSOV1";
    /**
     * Equals 5. This is the offset just past the TSOV1 prefix.
     */
    public static final int ZZAGENT_TSO_CMD_TSOV1PREF_LEN = ZZAGENT_TSO_CMD_TSOV1PREF.length();
    public static final String ZZAGENT_TSO_CMD_NODETSOV1PREF = "NODETSOV1";
    /**
     * Equals 9. "NODETSOV1" contains "TSOV1" only as a suffix, so a startsWith test against TSOV1
     * does not match it, and each prefix needs its own length.
     */
    public static final int ZZAGENT_TSO_CMD_NODETSOV1PREF_LEN = ZZAGENT_TSO_CMD_NODETSOV1PREF.length();
    /**
     * The opening of a JSON object with the key "TSO MESSAGE" whose value is itself an object. It
     * holds two opening braces and no closing ones.
     */
    public static final String ZZAGENT_TSO_CMD_TSOV2TOKEN = "{\"TSO MESSAGE\":{";

    public static final String ZZAGENT_NODE_ISF_CMD = "NODEISFCMD";
    public static final String ZZAGENT_NODE_TSO_CMD = "NODETSOCMD";
    /**
     * The trailing space is part of the value, so qualifier and command stay separated when
     * concatenated.
     */
    public static final String ZZAGENT_NODE_TSO_CMD_TSOV2QUAL = "V2 ";

    public static final String ZZAGENT_LISTCAT = "LISTCAT";
    public static final String ZZAGENT_LISTCAT_LEVEL = "LEVEL";
    public static final String ZZAGENT_LISTCAT_ENTRIES = "ENTRIES";
    /**
     * Gives "ENTRIES(", the keyword with its opening parenthesis.
     */
    public static final String ZZAGENT_LISTCAT_ENTRIES_TOKEN = ZZAGENT_LISTCAT_ENTRIES + "(";
    /**
     * The same two hyphens that dashesPattern matches.
     */
    public static final String ZZAGENT_LISTCAT_SPLIT_TOKEN = "--";
    
    /**
     * Parallel to the _LC list that follows: same six entries in the same order, so a position in
     * one gives the matching name in the other, and both must change together.
     */
    public static final String[] ZZAGENT_LISTCAT_VSAM_DSTYPELIST = { "CLUSTER", "DATA", "INDEX", "AIX", "PATH","PAGESPACE" };
	public static final String[] ZZAGENT_LISTCAT_VSAM_DSTYPELIST_LC = { "cluster", "data", "index", "aix", "path","pagespace" };

	/**
	 * 22 keys. The first six equal ZZAGENT_LISTCAT_VSAM_DSTYPELIST_LC in the same order.
	 */
	public static final String[] ZZAGENT_LISTCAT_VSAMINFO_KEYLIST = { "cluster", "data", "index", "aix", "path",
			"pagespace","keylen","avglrecl","maxlrecl","keyoffset","aix-keyoffset","cisize","ci/ca","bufspace","rec-total",
			"space-type","space-pri","space-sec","hi-a-rba","hi-u-rba",
			"vsamtype","dataset"
			};
	
    /**
     * Nine keys, each of which also appears in ZZAGENT_LISTCAT_VSAMINFO_KEYLIST.
     */
    public static final String[] ZZAGENT_LISTCAT_STR_KEYLIST = { "cluster", "data", "index", "aix", "path", "pagespace",
            "space-type", "vsamtype", "dataset" };

    public static final String ZZAGENT_LISTDS = "LISTDS";
    public static final String ZZAGENT_LISTDS_MEMBERS = "MEMBERS";
    /**
     * Yields "MEMBERS_TOTAL", which is also written out literally in ZZAGENT_LISTDS_INT_KEYLIST,
     * so renaming MEMBERS means updating that list too.
     */
    public static final String ZZAGENT_LISTDS_MEMBERS_TOTAL = ZZAGENT_LISTDS_MEMBERS + "_TOTAL";
    public static final String ZZAGENT_LISTDS_ALIASOF = "ALIAS_OF";
    public static final String ZZAGENT_LISTDS_ALIAS_UNKNOWN = "UNKNOWN"; // alias with no parent
    public static final String ZZAGENT_LISTDS_DSORG = "DSORG";
    public static final String ZZAGENT_LISTDS_PDS_PREFIX = "PO";
    public static final String ZZAGENT_LISTDS_SEQ_PREFIX = "PS";
    public static final String ZZAGENT_LISTDS_VAR_PREFIX = "V";
    public static final String ZZAGENT_LISTDS_U = "U";
    public static final String ZZAGENT_LISTDS_LRECL = "LRECL";
    public static final String ZZAGENT_LISTDS_BLKSIZE = "BLKSIZE";
    public static final String ZZAGENT_LISTDS_RECFM = "RECFM";
    public static final String ZZAGENT_LISTDS_NOTAVAIL = "NOT_AVAILABLE";
    /**
     * Opens with "(" and is closed by ZZAGENT_LISTDS_ENDTOKEN.
     */
    public static final String ZZAGENT_LISTDS_REASON_TOKEN = "_REASON(";
    public static final String ZZAGENT_LISTDS_ENDTOKEN = ")";

    /**
     * Eleven keys. ALIAS_TOTAL also appears in the ignore list below.
     */
    public final static String[] ZZAGENT_LISTDS_INT_KEYLIST = new String[] { "LRECL", "BLKSIZE", "PRIMARY", "SECONDARY",
            "ALLOCATED", "USED", "EXTENTS", "DIR_BLKS", "USED_DIR", "MEMBERS_TOTAL", "ALIAS_TOTAL" };
    /**
     * ALIAS_OF appears here and in ZZAGENT_LISTDS_IGNORE_KEYLIST, so a key can belong to more than
     * one of these lists.
     */
    public final static String[] ZZAGENT_LISTDS_ARR_KEYLIST = new String[] { "VOLUMES", "MEMBERS", "ALIAS_OF"};
    public final static String[] ZZAGENT_LISTDS_IGNORE_KEYLIST = new String[] { "ALIAS_TOTAL", "ALIAS_OF" };

    public static final String ZZAGENT_DSBROWSE = "DSBROWSE";
    public static final String ZZAGENT_DSWRITE = "DSWRITE";
    public static final String ZZAGENT_DELETE = "DELETE";
    public static final String ZZAGENT_RENAME = "RENAME";
    public static final String ZZAGENT_EXECUTE = "EXEC";
    public static final String ZZAGENT_EXECSQL = "EXECSQL";
    /**
     * The trailing colon is part of the value.
     */
    public static final String ZZAGENT_EXECSQL_SSID = "SSID:";
    public static final String ZZAGENT_EXECSQL_DISCONNECT = ".";
    public static final String ZZAGENT_FTPMESSAGE = "FTPMESSAGE";
    public static final String ZZAGENT_FTPJSONGET = "FTPJSONGET";
    public static final String ZZAGENT_VSAMCMD = "VSAM";
    public static final String ZZAGENT_IMSCMD = "IMS";
    public static final String ZZAGENT_CMDTYPE_API = "API";
    public static final String ZZAGENT_CMDTYPE_GUI = "GUI";
    public static final String ZZAGENT_SUBMIT = "SUBMIT";
    public static final String ZZAGENT_SMCOPY = "SMCOPY";
    public static final String ZZAGENT_SMCOPY_FDS = "FDS";
    public static final String ZZAGENT_SMCOPY_TDS = "TDS";
    public static final String ZZAGENT_SMCOPY_NOTRANS = "NOTRANS";

    public static final String ZZAGENT_ALLOC = "ALLOCATE";
    public static final String ZZAGENT_ALLOC_DSN = "DATASET";
    public static final String ZZAGENT_ALLOC_F = "F";
    public static final String ZZAGENT_ALLOC_NEWLIKE = "NEW LIKE";
    public static final String ZZAGENT_ALLOC_SHR = "SHR";
    public static final String ZZAGENT_ALLOC_REUSE = "REUSE";

    // FREE DATASET('TEST.NEWFV.CPY.CHKE.LIB(A)') DA(TEST.NEWFV.CPY.CHKE.LIB(A))
    public static final String ZZAGENT_FREE = "FREE";

    public static final String ZZAGENT_ISFPREFIX = "PREFIX";
    public static final String ZZAGENT_ISFTOKEN = "_TOKEN";
    /**
     * The trailing space is part of the value.
     */
    public static final String ZZAGENT_ISFOWNER = "OWNER ";
    public static final String ZZAGENT_ISFSDSFCMD = "CMD";
    public static final String ZZAGENT_ISFSYSCMD = "SYS";
    public static final String ZZAGENT_ISFLOGCMD = "LOG";
    public static final String ZZAGENT_ISFACTCMD = "ACT";
    public static final String ZZAGENT_ISFACTCMD_JOBVIEW = "?"; 
    public static final String ZZAGENT_ISFJDSCMD = "JDS";
    
    public static final String CMDNODEROWACT_JOBVIEWLABEL = "JobView";
    /**
     * Equals 7.
     */
    public static final int CMDNODEROWACT_JOBVIEWLABEL_LEN = CMDNODEROWACT_JOBVIEWLABEL.length();
    public static final String CMDNODEROWACT_BROWSELABEL = "Browse output";
    public static final String CMDNODEROWACT_BROWSELABEL_REPL = "Out";
    /**
     * A single tilde character.
     */
    public static final String CMDNODEROWACT_TOKEN = "~";
    

    public static final String ZZAGENT_ISFDATE = "DATE ddmmyyyy /";
    public static final String ZZAGENT_ISFLOGSTARTDATE = "LOGSTARTDATE";
    public static final String ZZAGENT_ISFLOGSTARTTIME = "LOGSTARTTIME";
    public static final String ZZAGENT_ISFLOGSTOPDATE = "LOGSTOPDATE";
    public static final String ZZAGENT_ISFLOGSTOPTIME = "LOGSTOPTIME";
    public static final String ZZAGENT_ISFLINELIM = "LINELIM";
    public static final String ZZAGENT_ISFCONS = "CONS";
    
    /**
     * Padded with a space on each side, so it can be concatenated between two words without adding
     * separators.
     */
    public static final String ZZAGENT_ISF_NP_ARG  = " NP ";
    /**
     * Gives "_TOKEN " with a trailing space.
     */
    public static final String ZZAGENT_ISF_TOKEN_ARG  = ZZAGENT_ISFTOKEN + " ";

    public static final String ZZAGENT_TAG_ZZBASE64  = "<ZZBASE64>";
    /**
     * Equals 10.
     */
    public static final int ZZAGENT_TAG_ZZBASE64_LEN  = ZZAGENT_TAG_ZZBASE64.length();

    public static final String ZZAGENT_ISFCMDTAG_ZZMSG = "<ZZMSG>";
    /**
     * Equals 7. "<ZZMSG>" is not a prefix of "<ZZMSG2>" because index 6 is '>' in one and '2' in
     * the other, so searching for either tag never finds the other.
     */
    public static final int ZZAGENT_ISFCMDTAG_ZZMSG_LEN  = ZZAGENT_ISFCMDTAG_ZZMSG.length();
    public static final String ZZAGENT_ISFCMDTAG_ZZMSG2 = "<ZZMSG2>";
    /**
     * Equals 8. ZZULOG, ZZRESP and ZZCOLS below also have length 8.
     */
    public static final int ZZAGENT_ISFCMDTAG_ZZMSG2_LEN  = ZZAGENT_ISFCMDTAG_ZZMSG2.length();

    public static final String ZZAGENT_ISFCMDTAG_ZZULOG = "<ZZULOG>";
    public static final int ZZAGENT_ISFCMDTAG_ZZULOG_LEN  = ZZAGENT_ISFCMDTAG_ZZULOG.length();
    public static final String ZZAGENT_ISFCMDTAG_ZZRESP = "<ZZRESP>";
    public static final int ZZAGENT_ISFCMDTAG_ZZRESP_LEN  = ZZAGENT_ISFCMDTAG_ZZRESP.length();
    public static final String ZZAGENT_ISFCMDTAG_ZZCOLS = "<ZZCOLS>";
    public static final int ZZAGENT_ISFCMDTAG_ZZCOLS_LEN  = ZZAGENT_ISFCMDTAG_ZZCOLS.length();
    public static final String ZZAGENT_ISFCMDTAG_ZZUCOLS = "<ZZUCOLS>";
    /**
     * Equals 9.
     */
    public static final int ZZAGENT_ISFCMDTAG_ZZUCOLS_LEN  = ZZAGENT_ISFCMDTAG_ZZUCOLS.length();

    public static final String ZZAGENT_ISFCMDTAG_ZZTITLES = "<ZZTITLES>";
    /**
     * Equals 10.
     */
    public static final int ZZAGENT_ISFCMDTAG_ZZTITLES_LEN  = ZZAGENT_ISFCMDTAG_ZZTITLES.length();
    public static final String ZZAGENT_ISFCMDTAG_ZZACT = "<ZZACT>";
    /**
     * Equals 7.
     */
    public static final int ZZAGENT_ISFCMDTAG_ZZACT_LEN  = ZZAGENT_ISFCMDTAG_ZZACT.length();
    /**
     * Unlike the tags above, this one does not start with ZZTAG, ends with a space and has no
     * length constant.
     */
    public static final String ZZAGENT_ISFCMDTAG_CONSOLE = "<CONSOLE> ";
    

    /**
     * Equals 2^32, one past the largest unsigned 32-bit value, so it lies outside the range any
     * 32-bit checksum can take.
     */
    public static final long ZZAGENT_CHECKSUM_NONE = 4294967296L ;
    public static final long ZZAGENT_CHECKSUM_EMPTY = 0L ; // for empty files 
    
    /**
     * The two data-action codes are 0 and 1 and must stay distinct.
     */
    public static final int ZZAGENT_DEFAULT_DATA_ACTION = 0;
    public static final int ZZAGENT_CHECKSUM_DATA_ACTION = 1;

    public static final String ZZAGENT_ZZI_CMD = "ZZICMD";
    public static final String ZZAGENT_ZZI_CMD_REXX_TERMINATOR = ";";
    public static final String ZZAGENT_ZZI_JCL_PRE = "    QUEUE \"";
    public static final String ZZAGENT_ZZI_JCL_POST = "\"";
    /**
     * Evaluates to the text "\";    QUEUE \"". For example, ZZAGENT_ZZI_JCL_PRE + "A" + this token
     * + "B" + ZZAGENT_ZZI_JCL_POST gives    QUEUE "A";    QUEUE "B", that is, one QUEUE statement
     * per line joined by the REXX terminator.
     */
    public static final String ZZAGENT_ZZI_JCL_TOKEN = ZZAGENT_ZZI_JCL_POST + 
															ZZAGENT_ZZI_CMD_REXX_TERMINATOR + 
															ZZAGENT_ZZI_JCL_PRE;
  
    /**
     * Index 6 of ZZAGENT_ZZI_CMD_ZZI_JCLSUB_SRC is the "<%ZZIJCL%>" line. Inserting or removing a
     * script line before it means this value must change too.
     */
    public static final int ZZAGENT_ZZI_JCL_INDEX = 6;
    
    /**
     * REXX script lines. The script allocates a fixed-length 80-byte file under a DD name built as
     * 'Z', three characters from TASKID() padded with '0', then 'SUB', and traps command output in
     * zzoutdata. If allocation returns 0, it queues the lines substituted for <%ZZIJCL%> plus one
     * empty line and writes all queued lines to the file. If that succeeds, it calls SUBMIT,
     * records one line per job or a failure message, and frees the file. The last three lines
     * always run, appending a final line "SUBMIT" followed by the last return code.
     */
    public static final String[] ZZAGENT_ZZI_CMD_ZZI_JCLSUB_SRC =new String[] {
          "ADDRESS TSO"
        ,"hvtzzddjcl = 'Z'||RIGHT(TASKID(),3,0)||'SUB'"
        ,"hvtzzx = OUTTRAP(\"zzoutdata.\", \"*\", \"CONCAT\")"
        ,"\"ALLOC F(\"hvtzzddjcl\") NEW REUSE RECFM(F) LRECL(80)\""
        ,"IF RC == 0 THEN"
        ,"  DO"
        ,"<%ZZIJCL%>"
        ,"    QUEUE \"\""
        ,"    \"EXECIO\" QUEUED() \"DISKW \"hvtzzddjcl\" (FINIS\""
        ,"  END"
        ,"hvtrc = RC"
        ,"hvtzzx = OUTTRAP(\"OFF\")"
        ,"IF hvtrc = 0 THEN"    
        ,"  DO"
        ,"    DROP zzoutdata.; zzoutdata. = ''"
        ,"    hvtrc = SUBMIT(hvtzzddjcl)"
        ,"    IF hvtrc <= 4 THEN"
        ,"      DO"
        ,"        zzoutdata.0 = jobname.0"
        ,"        DO hvtzzi = 1 TO jobname.0"
        ,"          zzoutdata.hvtzzi = 'Job 'jobname.hvtzzi'('jobid.hvtzzi') submitted.'"
        ,"        END"
        ,"      END"
        ,"    ELSE"
        ,"      DO"
        ,"        zzoutdata.0 = 1"
        ,"        zzoutdata.1 = 'SUBMIT failed - 'MSG"
        ,"      END"
        ,"    \"FREE FI(\"hvtzzddjcl\")\""
        ,"  END"
        ,"zzoutdata.0 = zzoutdata.0 + 1"
        ,"hvtzzi      = zzoutdata.0"
        ,"zzoutdata.hvtzzi = 'SUBMIT' hvtrc"
    };

    /**
     * In both JCL template arrays, index 0 is the job line carrying the <%JOBCARD%> placeholder.
     */
    public static final int  ZZAGENT_JCL_JOBCARD_INDEX = 0;

    // Tags available for the zzi ZiZi Cmd
    public static final String[] ZZAGENT_CICSINFO_ZZI_JCL_SRC =  new String [] { 
         "//DFHCSDU1 <%JOBCARD%> "                            
        ,"//STEP1  EXEC PGM=DFHCSDUP,REGION=0M,                "
        ,"// PARM='CSD(READWRITE),PAGESIZE(60),NOCOMPAT'       "
        ,"//STEPLIB  DD DSN=DFH410.CICS.SDFHLOAD,DISP=SHR      "
        ,"//DFHCSD   DD DSN=DFH410.CICSA.DFHCSD,DISP=SHR       "
        ,"//SYSUDUMP DD SYSOUT=*                               "
        ,"//SYSPRINT DD DSN=<%HVTDSN%>,"//6
        ,"//            DISP=(NEW,CATLG,CATLG),                "
        ,"//            DCB=(LRECL=133,BLKSIZE=1330,RECFM=FB), "
        ,"//            SPACE=(CYL,(50,15),RLSE)               "
        ,"//SYSOUT   DD SYSOUT=*                               "
        ,"//SYSIN    DD *                                      "
        ,"<%CICSINFOCMD%> "//12
        ,"/*                                                   "
        ,"//                                                   "
   };

    /**
     * In ZZAGENT_CICSINFO_ZZI_JCL_SRC, index 6 is the SYSPRINT line holding <%HVTDSN%>, and index
     * 12 is the <%CICSINFOCMD%> line. The inline //6 and //12 markers on those lines must stay in
     * step with these values.
     */
    public static final int  ZZAGENT_CICSINFO_HVTDSN_INDEX = 6;
    public static final int  ZZAGENT_CICSINFO_CMD_INDEX = 12;

    // Tags available for the ZiZi Cmd
    public static final String[] ZZAGENT_IMSAPI01_ZZI_JCL_SRC =  new String [] { 
         "//IMSAPI01 <%JOBCARD%> "                                   
        ,"//GET EXEC PGM=DFSRRC00,PARM='DLI,DFSDDLT0,<%IMSPSB%>',REGION=0M "
        ,"//STEPLIB  DD DSN=<%IMSLOADLIB%>,DISP=SHR "                     //2
        ,"//IMS      DD DSN=<%IMSPSBLIB%>,DISP=(SHR,PASS) "
        ,"//         DD DSN=<%IMSDBDLIB%>,DISP=(SHR,PASS) "
        ,"//IEFRDER  DD DSN=&&IMSLOG1,DISP=(NEW,DELETE),       "
        ,"//            DCB=(RECFM=VB,LRECL=4092,BLKSIZE=4096,BUFNO=5),    "
        ,"//            SPACE=(CYL,(200,75)),UNIT=SYSDA        "
        ,"//PRINTDD  DD DSN=<%HVTDSN%>,"
        ,"//            DISP=(NEW,CATLG,CATLG),                "
        ,"//            DCB=(LRECL=133,BLKSIZE=1330,RECFM=FB), "
        ,"//            SPACE=(CYL,(50,15),RLSE)               "
        ,"//SYSUDUMP DD SYSOUT=*                               "
        ,"//SYSIN    DD *                                      "
        ,"<%IMSAPICMD%> "                                                 //14
        ,"/*                                                   "
        ,"//DFSVSAMP DD *                                      "
        ,"512,10                                               "
        ,"1024,20                                              "
        ,"2048,20                                              "
        ,"4096,20                                              "
        ,"8192,20                                              "
        ,"12288,20                                             "
        ,"IOBF=(1024,14,N,N)                                   "
        ,"IOBF=(2048,14,N,N)                                   "
        ,"IOBF=(4096,14,N,N)                                   "
        ,"IOBF=(6144,14,N,N)                                   "
        ,"IOBF=(8192,14,N,N)                                   "
        ,"/*                                                   "
        ,"//                                                   "
   };

    /**
     * In ZZAGENT_IMSAPI01_ZZI_JCL_SRC, index 1 is the EXEC line holding <%IMSPSB%>, and index 3
     * holds <%IMSPSBLIB%>.
     */
    public static final int  ZZAGENT_IMSAPI01_PSB_INDEX = 1;
    /**
     * Index 2 is the STEPLIB line, whose placeholder is <%IMSLOADLIB%>.
     */
    public static final int  ZZAGENT_IMSAPI01_IMSLIB_INDEX = 2;
    public static final int  ZZAGENT_IMSAPI01_PSBLIB_INDEX = 3;
    public static final int  ZZAGENT_IMSAPI01_DBDLIB_INDEX = 4;
    /**
     * Index 8 is the PRINTDD line holding <%HVTDSN%>, and index 14 is the <%IMSAPICMD%> line.
     * Adding a line above either shifts both.
     */
    public static final int  ZZAGENT_IMSAPI01_HVTDSN_INDEX = 8;
    public static final int  ZZAGENT_IMSAPI01_CMD_INDEX = 14;
 
    /**
     * Matches a single hyphen together with any surrounding whitespace, so splitting "A - B" gives
     * ["A", "B"].
     */
    public static final Pattern dashPattern = Pattern.compile("\\s*-\\s*");
    /**
     * Matches two or more hyphens with surrounding whitespace. It covers
     * ZZAGENT_LISTCAT_SPLIT_TOKEN and longer hyphen runs.
     */
    public static final Pattern dashesPattern = Pattern.compile("\\s*-{2,}\\s*");
    public static final Pattern spacePattern = Pattern.compile("\\s+");
    /**
     * Requires at least two whitespace characters, so single spaces between words are left alone.
     */
    public static final Pattern spacesPattern = Pattern.compile("\\s{2,}");
    /**
     * The dot is escaped because an unescaped "." would match any character.
     */
    public static final Pattern dotPattern = Pattern.compile("\\.");
    public static final Pattern jsonTrimPattern = Pattern.compile("\\s+\"", Pattern.MULTILINE);
    /**
     * Matches any character outside 0x20 to 0x7E, capturing it as group 1. Tab, carriage return
     * and line feed also match.
     */
    public static final Pattern nonASCIIPatternCatch = Pattern.compile("([^\\x20-\\x7E])");

    /**
     * Not final, unlike the other patterns, so the field can be reassigned at run time and later
     * readers see the new Pattern.
     */
    public static Pattern vsamCmdTokenPattern = Pattern.compile(";");
    public static Pattern imsCmdTokenPattern = Pattern.compile(";");

    /**
     * Column names used in the heading text of FTPJESLEVEL1_LISTHEADER.
     */
    public static final String CMDTABLE_JOBNAME_COLUMN = "JOBNAME";
    public static final String CMDTABLE_JOBID_COLUMN = "JOBID";
    public static final String CMDTABLE_DDNAME_COLUMN = "DDNAME";
    public static final String CMDTABLE_DSID_COLUMN = "DSID";
    public static final String CMDTABLE_STATUS_COLUMN = "STATUS";
    public static final String CMDTABLE_INFO_COLUMN = "INFO";
    
    
    public static final String CMDTABLE_OUTPUT_STATUS = "OUTPUT";
    public static final String CMDTABLE_ACTIVE_STATUS = "ACTIVE";
    public static final String CMDTABLE_INPUT_STATUS = "INPUT";
    /**
     * The leading digit and the space are part of the value.
     */
    public static final String CMDTABLE_0SPOOL_INFO = "0 SPOOL";

    /**
     * Evaluates to "<ZZTITLES>JOBNAME JOBID STATUS INFO". The tag is written literally rather than
     * taken from ZZAGENT_ISFCMDTAG_ZZTITLES, so the two must be kept equal by hand.
     */
    public static final String FTPJESLEVEL1_LISTHEADER = "<ZZTITLES>" + CMDTABLE_JOBNAME_COLUMN + " " + 
    															  CMDTABLE_JOBID_COLUMN + " " + 
    															  CMDTABLE_STATUS_COLUMN + " " +
    															  CMDTABLE_INFO_COLUMN;

}
