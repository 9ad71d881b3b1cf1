package mfc.constants;

/**
 * The lines form one REXX script, and <%HVTDELDSNS%> holds a '|' separated dataset list. Each name
 * gets a ddname built from a random two-digit number and its 4-digit padded index; index 7 gives
 * Z, the two digits, then 0007D. The count includes names that failed to delete. The last output
 * record is 'EXEC' with the highest RC.
 */
public class HVTCLN1 {

	/**
	* REXX source that deletes each dataset of a '|' delimited list and reports
	* the number of datasets handled and the highest return code.
	**/	
	public static final String[] ZZAGENT_ZZI_CMD_HVTCLN1_SRC = {
		"hvtdeldsns = <%HVTDELDSNS%>",                      //The list of dsns |'delimited
		"ADDRESS TSO",                                      //Invoke the REXX ADDRESS command
		"hvtrc = 0",                                        //Set initial return code
		"hvtidsnIndx = 0",                                  //Set dataset loop counter
		"DO WHILE hvtdeldsns <> ''",                        //Loop through dataset list
		"  PARSE VAR hvtdeldsns hvtidsn '|' hvtdeldsns",    //Read off next dataset name and new list
		"  zzdddel = 'Z'||RANDOM(10,99)||RIGHT(hvtidsnIndx,4,0)||'D'",///Build TSO allocation ddname
		"  \"ALLOC DA('\"||hvtidsn||\"') FI(\"zzdddel\") REUSE OLD\"", ///Allocate the dataset with the new ddname
		"  \"FREE FI(\"zzdddel\") DELETE\"",                ///Free the allocated dataset with delete
		"  hvtdelrc = RC",                                  ///Keep the delete's return code
		"  IF hvtdelrc > 0 THEN",                           ///If RC not 0 system failed to delete
		"    \"FREE FI(\"zzdddel\")\"",                     ///Free up the allocation
		"  hvtidsnIndx = hvtidsnIndx + 1",                  ///Increment dataset loop counter
		"  IF hvtdelrc > hvtrc THEN",                       ///Find the highest return code
		"    hvtrc = hvtdelrc",                             ///Set the new highest
		"END",                                              ///End the dataset loop
		"DROP zzoutdata.; zzoutdata. = ''",                 ///Drop and clear existing output
		"zzoutdata.0 = 2",                                  ///Set the number of output stem records
		"zzoutdata.1 = 'Delete' hvtidsnIndx 'LOB files, highest RC:' hvtrc", ///Write comment line
		"zzoutdata.2 = 'EXEC' hvtrc"                        ///Write back the highest RC
		};

}
