/*
 * Holds shared constant values: a default job card, command text templates, wait times and loop
 * limits for the IMS and CICS paths, and marker strings in key and end pairs.
 */
package mfc.server.constants;

public class MfcConstants {
	
	// TSO Commands
	public static final String JCLJOBCARD_DEFAULT = "JOB ,,NOTIFY=&SYSUID";
	
	/**
	 * At 2000 ms and a limit of 10, the pair spans 20000 ms, twenty seconds in all.
	 */
	public static final int IMSAPI_CMD_JCLJOB_LOOP_WAIT = 2000; // 2 SECONDS
	public static final int IMSAPI_CMD_JCLJOB_LOOP_LIMIT = 10;	// 10 TIMES
	public static final String IMSAPI_CMD_GN0001 = "S       1     <%PCB%>\";    QUEUE \"L   0001 GN";
	/**
	 * The tokens <%PCB%> and <%COUNT%> stay in the text as written; IMSAPI_CMD_GN0001 is the same
	 * text with the count fixed at 0001.
	 */
	public static final String IMSAPI_CMD_GN = "S       1     <%PCB%>\";    QUEUE \"L   <%COUNT%> GN";	
	public static final String IMSAPI_CMD_LISTALL = "S             5$LISTALL" ;
	
	// IMS LISTALL ANALYSIS
	public static final String IMSAPI_CMD_LISTALL_DBD_KEYTOKEN = "DBD   NAME =" ;
	public static final String IMSAPI_CMD_LISTALL_DBD_ENDTOKEN = "DBPCB OFFSET =" ;	
	public static final String IMSAPI_CMD_GN0001_PCB_KEYTOKEN = "PCB SELECTED =" ;
	public static final String IMSAPI_CMD_GN0001_PCB_ENDTOKEN = "DBD SELECTED =" ;	

	public static final String IMSAPI_CMD_GN0001_ERROR_TARGET = "**** ABEND 254 IS ISSUED DUE TO DATA MANAGEMENT OPEN ERROR." ;
	public static final String IMSAPI_CMD_GN0001_OK_TARGET = "RET CODE=" ;
	
	/**
	 * At 3000 ms and 10 times this pair spans 30000 ms, against 20000 ms for the IMS pair.
	 */
	public static final int CICSAPI_CMD_JCLJOB_LOOP_WAIT = 3000; // 3 SECONDS
	public static final int CICSAPI_CMD_JCLJOB_LOOP_LIMIT = 10;	// 10 TIMES
	/**
	 * The space after "Job " and the one before "submitted" are part of each value.
	 */
	public static final String ZZI_JCLJOB_SUBMITTED_KEYTOKEN = "Job ";
	public static final String ZZI_JCLJOB_SUBMITTED_ENDTOKEN = " submitted"; 
	
}
