package mfc.constants;

public class HVTUNLDN {

	/**
	* REXX source that runs a DB2 unload program under DSN for several SELECT
	* statements, statement i into the output dataset with suffix .R<ii> (.R00, .R01, ...),
	* and reports the unloaded rows, or the error details on a bad return code.
	* HostAgt fills placeholder i on line i, so the first lines keep this order.
	**/
	public static final String[] ZZAGENT_ZZI_CMD_HVTUNLDN_SRC = {
		"hvtoutrecs = <%HVTOUTRECS%>",    //The number of statements, one output dataset each
		"hvtzargs   = <%HVTZARGS%>",      //The defined arguments to zzi unload host command line
		"hvtdbssid  = <%HVTDBSSID%>",     //The defined db2 ssid
		"hvtdblib   = <%HVTDBLIB%>",      //The lib target for the unload load modules
		"hvtdbprog  = <%HVTDBPROG%>",     //The target unload program
		"hvtdbplan  = <%HVTDBPLAN%>",     //The target unload plan name
		"hvtoutdsn  = <%HVTOUTDSN%>",     //The target output dataset name prefix
		"hvtinsql   = <%HVTINSQL%>",      //The in SQL text with | separated clause rows
		"DROP hvtrunSQL.; hvtrunSQL. = ''; hvtsqlIndx = 0; hvtrunSQL.0 = hvtsqlIndx", ///Drop and clear
		"PARSE VAR hvtoutdsn 'unload.m'hvtx1'd'hvtx2'.h'hvthh'm'hvtmm'.s'hvtss'm'hvtmss", //Parse the time parts out of the output dataset name
		"hvtlobhlq = \"lob.t\"||hvthh||hvtmm||hvtss||\".t\"||hvtmss",//Build the LOB file prefix from those time parts
		"hvtzzx = TIME('R')",             //mark the time at the start of the transaction
		"ADDRESS TSO",                    //invoke the REXX ADDRESS command
		"\"ALLOC F(SYSIN) SPACE(1) TRACKS UNIT(VIO) LRECL(80) NEW\"", ///allocate SYSIN on VIO
		"IF RC == 0 THEN",                ///If system allocate successful
		"  \"ALLOC F(SYSPRINT) SPACE(1,1) TRACKS UNIT(VIO)\"",/////allocate SYSPRINT on VIO
		"IF RC == 0 THEN",                ///If system allocate successful
		"  \"ALLOC F(SYSPUNCH) SPACE(1,1) TRACKS UNIT(VIO)\"",/////allocate SYSPUNCH on VIO
		"DO hvtrecIndx = 0 TO hvtoutrecs - 1 WHILE RC == 0",///one SYSRECnn per statement
		"  hvtrecsfx = RIGHT(hvtrecIndx,2,0)",///two digit statement number
		"  \"ALLOC F(SYSREC\"||hvtrecsfx||\") DA(\"||hvtoutdsn||\".R\"||hvtrecsfx||\") SPACE(10,5) CYL DSNTYPE(LARGE) NEW RELEASE\"",
		"END",                            ///End of the output allocations
		"IF RC == 0 THEN",                /*If TSO setup was successful then run the unload */
		"  DO",
		"    DO WHILE hvtinsql <> ''",    //Build the array of SQL clause lines from the | separated input string
		"      hvtsqlIndx = hvtsqlIndx + 1",///Increment inSQL loop counter
		"      PARSE VAR hvtinsql hvtrunSQL.hvtsqlIndx '|' hvtinsql",///Read off next SQL clause and new list
		"    END",                        ///End of inSQL loop
		"    hvtrunSQL.0 = hvtsqlIndx",   ///Set the number of SQL clause lines
		"    \"EXECIO\" hvtrunSQL.0 \"DISKW SYSIN (STEM hvtrunSQL. FINIS\"",//Output INSQL
		"    QUEUE \" RUN PROGRAM(\"||hvtdbprog||\") PLAN(\"||hvtdbplan||\")\"||\" PARMS('SQL,LOBFILE(\"||hvtlobhlq||\")')\"||\" LIB('\"||hvtdblib||\"')\"",///run parameter list
		"    QUEUE \" END \"",
		"    \"DSN SYSTEM(\"||hvtdbssid||\")\"",//Invoke unload with the supporting parms
		"  END",                          /*END of the DSN run */
		"hvtrc = RC",                     //Save the return code
		"\"EXECIO * DISKR SYSPRINT (STEM hvtoutmsg. FINIS\"",///Read the entire SYSPRINT
		"hvtunldRows = 0",                ///Add up the unloaded rows of every statement
		"DO hvtzzi = 1 TO hvtoutmsg.0",   ///Run through the messages
		"  PARSE VAR hvtoutmsg.hvtzzi . 'SUCCESSFUL UNLOAD' hvtnum 'ROWS' .",
		"  IF hvtnum <> '' THEN hvtunldRows = hvtunldRows + STRIP(hvtnum)",
		"END",                            ///End message loop
		"DROP zzoutdata.; zzoutdata. = ''; zzoutIndx = 0",///Drop and clear existing output
		"IF hvtrc <> 0 & hvtrc <> 4 THEN",///If poor RC then write those bits that got error
		"  DO",                           ///Return error and reason code +detail
		"    zzoutIndx = zzoutIndx + 1",  ///Increment the output record
		"    zzoutdata.zzoutIndx = 'RC:'||hvtrc",///Load RC info row if error
		"    DO hvtzzi = 1 TO hvtoutmsg.0",///run through all of the messages output
		"      IF POS('<DEBUG>',hvtzargs) > 0 | POS('SQLCODE',hvtoutmsg.hvtzzi) > 0 | POS('SQLSTATE',hvtoutmsg.hvtzzi) > 0 | POS('SQLERR',hvtoutmsg.hvtzzi) > 0 THEN",
		"        DO",                     ///if any of SQL* reason exist for error or if debug row
		"          zzoutIndx = zzoutIndx + 1",///Increment the output record
		"          zzoutdata.zzoutIndx = STRIP(hvtoutmsg.hvtzzi)",///Load message row
		"        END",                    ///close loop if SQL* reason exist for error
		"    END",                        ///close message loop
		"  END",                          ///close bad RC info
		"ELSE",                           ///Successful return code, write back the good stuff
		"  DO",
		"    zzoutIndx = zzoutIndx + 1",  ///Increment the output record
		"    zzoutdata.zzoutIndx = 'UNLOAD COMPLETE. Unloaded '||hvtunldRows||' rows. Elapsed time = '||TIME('E')||' seconds.microseconds'",//Write results
		"  END",                          ///close successful unload data
		"\"FREE F(SYSIN,SYSPRINT,SYSPUNCH)\"",///Free up the work allocations
		"DO hvtrecIndx = 0 TO hvtoutrecs - 1",///Free the output allocations
		"  \"FREE F(SYSREC\"||RIGHT(hvtrecIndx,2,0)||\")\"",
		"END",
		"zzoutIndx   = zzoutIndx + 1",    ///Increment the output record
		"zzoutdata.0 = zzoutIndx",        ///Set the number of output stem records
		"zzoutdata.zzoutIndx = 'EXEC' hvtrc" //Write back RC, can be 0
		};

}
