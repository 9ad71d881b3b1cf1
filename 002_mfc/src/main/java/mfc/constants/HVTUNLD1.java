package mfc.constants;

public class HVTUNLD1 {

	/**
	* REXX source that runs a DB2 unload program under DSN into the given output
	* dataset and reports the unloaded rows, or the error details on a bad return code.
	**/
	public static final String[] ZZAGENT_ZZI_CMD_HVTUNLD1_SRC = {
		"hvtzargs   = <%HVTZARGS%>",      //The defined arguments to zzi unload host command line
		"hvtdbssid  = <%HVTDBSSID%>",     //The defined db2 ssid
		"hvtdblib   = <%HVTDBLIB%>",      //The lib target for the unload load modules
		"hvtdbprog  = <%HVTDBPROG%>",     //The target unload program
		"hvtdbplan  = <%HVTDBPLAN%>",     //The target unload plan name
		"hvtoutdsn  = <%HVTOUTDSN%>",     //The target output dataset name
		"hodspcpri  = <%HVTOUTDSN_SPACEPRIM%>", //The number of primary cyls for allocation
		"hodspcsec  = <%HVTOUTDSN_SPACESEC%>",  //The number of secondary cyls for allocation
		"hodstocls  = <%HVTOUTDSN_STORCLAS%>",  //This is the mainframe TSO storage class
		"hodunit    = <%HVTOUTDSN_UNIT%>", //The output dataset mainframe TSO "UNIT(...)"
		"hvtinsql   = <%HVTINSQL%>",      //The in SQL text with | separated clause rows
		"DROP hvtrunSQL.; hvtrunSQL. = ''; hvtsqlIndx = 0; hvtrunSQL.0 = hvtsqlIndx", ///Drop and clear

		"PARSE VAR hvtoutdsn 'unload.m'hvtx1'd'hvtx2'.h'hvthh'm'hvtmm'.s'hvtss'm'hvtmss", //Parse the time parts out of the output dataset name

		"hvtlobhlq = \"lob.t\"||hvthh||hvtmm||hvtss||\".t\"||hvtmss",//Build the LOB file prefix from those time parts

		"hvtzzx = TIME('R')",             //mark the time at the start of the transaction

		"ADDRESS TSO",                    //invoke the REXX ADDRESS command
		"hvtstatus = MSG('OFF')",         //Turn off TSO REXX message status
		"\"FREE F(SYSIN,SYSPRINT,SYSPUNCH,SYSREC00)\"",//Free any leftover allocations

		"hvtstatus = MSG('ON')",          //Turn on TSO REXX message status
		"\"ALLOC F(SYSIN) SPACE(1) TRACKS UNIT(VIO) LRECL(80) NEW\"", ///allocate SYSIN on VIO
		"IF RC == 0 THEN",                ///If system allocate successful
		"  \"ALLOC F(SYSPRINT) SPACE(1,1) TRACKS UNIT(VIO)\"",/////allocate SYSPRINT on VIO
		"IF RC == 0 THEN",                ///If system allocate successful
		"  \"ALLOC F(SYSPUNCH) SPACE(1,1) TRACKS UNIT(VIO)\"",/////allocate SYSPUNCH on VIO
		"IF RC == 0 THEN",                ///If system allocate successful
		"  \"ALLOC F(SYSREC00) \"||\"DA(\"||hvtoutdsn||\") \"||\"SPACE(\"||hodspcpri||\",\"||hodspcsec||\") CYL \"||hodstocls||\"UNIT(\"||hodunit||\") DSNTYPE(LARGE) NEW RELEASE\"",/////allocate SYSREC00 at the client defined DD details

		"IF RC == 0 THEN",                /*If TSO setup was successful then let's do some real work    */
		"  DO",                           /*START: the allocations went well.  Let's do work.           */
		"    DO WHILE hvtinsql <> ''",    //Build the array of SQL clause lines from the | separated input string
		"      hvtsqlIndx = hvtsqlIndx + 1",///Increment inSQL loop counter
		"      PARSE VAR hvtinsql hvtrunSQL.hvtsqlIndx '|' hvtinsql",///Read off next SQL clause and new list
		"    END",                      ///End of inSQL loop
		"    hvtrunSQL.0 = hvtsqlIndx", ///Set the number of SQL clause lines
		"    \"EXECIO\" hvtrunSQL.0 \"DISKW SYSIN (STEM hvtrunSQL. FINIS\"",//Output INSQL
		"    QUEUE \" RUN PROGRAM(\"||hvtdbprog||\") PLAN(\"||hvtdbplan||\")\"||\" PARMS('SQL,LOBFILE(\"||hvtlobhlq||\")')\"||\" LIB('\"||hvtdblib||\"')\"",///run parameter list
		"    QUEUE \" END \"",
		"    \"DSN SYSTEM(\"||hvtdbssid||\")\"",//Invoke unload with the supporting parms
		"  END",                          /*END of the DSN run                                          */
		"hvtrc = RC",                     //Save the return code

		"hvtstatus = MSG('OFF')",         //Turn off TSO REXX message status
		"\"EXECIO * DISKR SYSPRINT (STEM hvtoutmsg. FINIS\"",///Read the entire SYSPRINT
		"hvtunldRows = ''",               ///Initialise the unloaded rows variable
		"DO hvtzzi = hvtoutmsg.0 TO 1 BY -1",///Run through the messages backward to start
		"  PARSE VAR hvtoutmsg.hvtzzi . 'SUCCESSFUL UNLOAD' hvtunldRows 'ROWS' .",
		"  IF hvtunldRows <> '' THEN",///If we got the good stuff for unload rows
		"    DO",                     ///start
		"      hvtunldRows = 'Unloaded '||STRIP(hvtunldRows)||' rows. '",
		"      LEAVE",                ///Leave the backward loop
		"    END",                    ///end of the loop if the good stuff is got
		"END",                            ///End backward loop to find unloaded rows if good.

		"DROP zzoutdata.; zzoutdata. = ''; zzoutIndx = 0",///Drop and clear existing output

		"IF hvtrc <> 0 & hvtrc <> 4 THEN",///If poor RC then write those bits that got error
		"  DO",                           ///Return error and reason code +detail
		"    zzoutIndx = zzoutIndx + 1",  ///Increment the output record
		"    zzoutdata.zzoutIndx = 'RC:'||hvtrc",///Load RC info row if error
		"    DO hvtzzi = 1 TO hvtoutmsg.0",///run through all of the messages output
		"      IF POS('<DEBUG>',hvtzargs) > 0 | POS('SQLCODE',hvtoutmsg.hvtzzi) > 0 | POS('SQLSTATE',hvtoutmsg.hvtzzi) > 0 | POS('SQLERR',hvtoutmsg.hvtzzi) > 0 THEN",
		"        DO",                   ///if any of SQL* reason exist for error or if debug row
		"          zzoutIndx = zzoutIndx + 1",///Increment the output record
		"          zzoutdata.zzoutIndx = STRIP(hvtoutmsg.hvtzzi)",///Load DEBUG info row
		"        END",                  ///close loop if SQL* reason exist for error
		"    END",                      ///close message loop
		"    IF POS('<DEBUGSQL>',hvtzargs) > 0 THEN",///If SQL clauses have been requested
		"      DO",                     ///start
		"        DO hvtzzi = 1 TO hvtrunSQL.0",///run through the SQL clause input
		"          zzoutIndx = zzoutIndx + 1",///Increment the output record
		"          zzoutdata.zzoutIndx = hvtrunSQL.hvtzzi",///Load DEBUG info row
		"        END",                ///end
		"        zzoutIndx = zzoutIndx + 1",///Increment the output record
		"        zzoutdata.zzoutIndx = \"ALLOC F(SYSREC00) \"||\"DA(\"||hvtoutdsn||\") \"||\"SPACE(\"||hodspcpri||\",\"||hodspcsec||\") CYL \"||hodstocls||\"UNIT(\"||hodunit||\") DSNTYPE(LARGE) NEW RELEASE\"",///Re-show and write SYSREC00 allocation details
		"      END",                  ///end of DEBUG info row write
		"  END",                      ///close bad RC info
		"ELSE",                           ///Successful return code, write back the good stuff
		"  DO",                           ///Successful loop: unload of data ok
		"    zzoutIndx = zzoutIndx + 1",  ///Increment the output record
		"    zzoutdata.zzoutIndx = 'UNLOAD COMPLETE. '||hvtunldRows||'Elapsed time = '||TIME('E')||' seconds.microseconds'",//Write results
		"    IF POS('<DEBUG>',hvtzargs) > 0 THEN",///If debugging has been requested
		"      DO",                     ///on so dump everything
		"        DO hvtzzi = 1 TO hvtoutmsg.0",///run through all of the messages output
		"          zzoutIndx = zzoutIndx + 1",///Increment the output record
		"          zzoutdata.zzoutIndx = STRIP(hvtoutmsg.hvtzzi)",///Load DEBUG info row
		"        END",                ///close message loop
		"      END",                  ///close DEBUG info loop
		"    IF POS('<DEBUGSQL>',hvtzargs) > 0 THEN",///If SQL clauses have been requested
		"      DO",                     ///start
		"        DO hvtzzi = 1 TO hvtrunSQL.0",///run through the SQL clause input
		"          zzoutIndx = zzoutIndx + 1",///Increment the output record
		"          zzoutdata.zzoutIndx = hvtrunSQL.hvtzzi",///Load DEBUG info row
		"        END",                ///end
		"        zzoutIndx = zzoutIndx + 1",///Increment the output record
		"        zzoutdata.zzoutIndx = \"ALLOC F(SYSREC00) \"||\"DA(\"||hvtoutdsn||\") \"||\"SPACE(\"||hodspcpri||\",\"||hodspcsec||\") CYL \"||hodstocls||\"UNIT(\"||hodunit||\") DSNTYPE(LARGE) NEW RELEASE\"",///Re-show and write SYSREC00 allocation details
		"      END",                  ///end of DEBUG info row write
		"  END",                      ///close successful unload data
		"\"FREE F(SYSIN,SYSPRINT,SYSPUNCH,SYSREC00)\"",///Free up the allocations

		"zzoutIndx   = zzoutIndx + 1",///Increment the output record
		"zzoutdata.0 = zzoutIndx",        ///Set the number of output stem records
		"zzoutdata.zzoutIndx = 'EXEC' hvtrc" //Write back RC, can be 0
		};

}
