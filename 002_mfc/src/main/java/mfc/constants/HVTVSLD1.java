package mfc.constants;

public class HVTVSLD1 {

	/**
	* REXX source that copies a VSAM data set with REPRO into a new sequential
	* dataset and reports the copied records, or the error details on a bad return code.
	* HostAgt fills placeholder i on line i, so the first lines keep this order.
	**/
	public static final String[] ZZAGENT_ZZI_CMD_HVTVSLD1_SRC = {
		"hvtoutdsn  = <%HVTOUTDSN%>",     //The target output dataset name
		"hodspcpri  = <%HVTOUTDSN_SPACEPRIM%>", //The number of primary cyls for allocation
		"hodspcsec  = <%HVTOUTDSN_SPACESEC%>",  //The number of secondary cyls for allocation
		"hodstocls  = <%HVTOUTDSN_STORCLAS%>",  //This is the mainframe TSO storage class
		"hvtindsn   = <%HVTINDSN%>",      //The VSAM dataset to copy
		"ADDRESS TSO",                    //invoke the REXX ADDRESS command
		"hvtstatus = OUTTRAP('hvtoutmsg.')", //Trap the command output
		"\"ALLOC F(ZZVSIN) DA('\"||hvtindsn||\"') SHR REUSE\"", //allocate the VSAM input
		"IF RC == 0 THEN",                ///If system allocate successful
		"  \"ALLOC F(ZZVSOUT) DA(\"||hvtoutdsn||\") SPACE(\"||hodspcpri||\",\"||hodspcsec||\") CYL \"||hodstocls||\"DSORG(PS) RECFM(V) LRECL(32756) NEW RELEASE\"",///allocate the sequential output
		"IF RC == 0 THEN",                ///If system allocate successful
		"  \"REPRO IFILE(ZZVSIN) OFILE(ZZVSOUT)\"", ///copy the records
		"hvtrc = RC",                     //Save the return code
		"hvtstatus = OUTTRAP('OFF')",     //Stop trapping output
		"\"FREE F(ZZVSIN,ZZVSOUT)\"",     //Free up the allocations
		"hvtunldRecs = ''",               ///Initialise the copied records variable
		"DO hvtzzi = 1 TO hvtoutmsg.0",   ///Find the REPRO record count
		"  PARSE VAR hvtoutmsg.hvtzzi . 'NUMBER OF RECORDS PROCESSED WAS' hvtnum .",
		"  IF hvtnum <> '' THEN hvtunldRecs = STRIP(hvtnum)",
		"END",                            ///End message loop
		"DROP zzoutdata.; zzoutdata. = ''; zzoutIndx = 0",///Drop and clear existing output
		"IF hvtrc <> 0 THEN",             ///If poor RC then write the messages
		"  DO",                           ///Return error and messages
		"    zzoutIndx = zzoutIndx + 1",  ///Increment the output record
		"    zzoutdata.zzoutIndx = 'RC:'||hvtrc",///Load RC info row
		"    DO hvtzzi = 1 TO hvtoutmsg.0",///run through all of the messages output
		"      zzoutIndx = zzoutIndx + 1",///Increment the output record
		"      zzoutdata.zzoutIndx = STRIP(hvtoutmsg.hvtzzi)",///Load message row
		"    END",                        ///close message loop
		"  END",                          ///close bad RC info
		"ELSE",                           ///Successful return code
		"  DO",                           ///write back the count
		"    zzoutIndx = zzoutIndx + 1",  ///Increment the output record
		"    zzoutdata.zzoutIndx = 'UNLOAD COMPLETE. Unloaded '||hvtunldRecs||' records.'",//Write results
		"  END",                          ///close successful copy
		"zzoutIndx   = zzoutIndx + 1",    ///Increment the output record
		"zzoutdata.0 = zzoutIndx",        ///Set the number of output stem records
		"zzoutdata.zzoutIndx = 'EXEC' hvtrc" //Write back RC, can be 0
		};

}
