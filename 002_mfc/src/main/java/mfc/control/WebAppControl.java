/*
 * Turns an agent's command output lines into JSON member text for the web client.
 * processAgentResponse chooses a formatter from the command name in cmdData[0], and for NODETSOCMD
 * also from its arguments and from whether the first output line holds a "TSO MESSAGE" object. It
 * reads the return code from the last cmdData element. Each formatter receives outData.length - 1
 * as outSize, so the last output element is never formatted. The results are bare key/value
 * members with no enclosing braces; the LISTCAT, VSAM LISTCAT and LISTDS results are appended
 * without cmdRespEscapeJS.
 */
package mfc.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import mfc.MFCapp;
import mfc.constants.ZiZiConstants;
import mfc.utils.ZiZiUtils;

public class WebAppControl {

	private static final String ZZDATATAG = "<ZZDATA>";
	private static final String ZZTITLESTAG = "<ZZTITLES>";
	private static final String ZZCOLSTAG = "<ZZCOLS>";
	private static final String ZZCOLUMNTAG = "<ZZCOLUMN>";
	private static final String ZZROWTAG = "<ZZROW>";

	private static final String cmdresp_OBJKEY = "cmdresp";
	private static final String base64_OBJKEY = "base64";
	private MFCapp mfcApp;
	
	public WebAppControl(MFCapp mfcApp) {
		this.mfcApp = mfcApp;
	}

	public StringBuilder processAgentResponse(String[] outData, String[] cmdData) {
		int cmdRc = ZiZiUtils.getIntValueOrZero(cmdData[cmdData.length - 1]);
		StringBuilder outStr = new StringBuilder();
		// Branch order matters: the NODETSOCMD LISTCAT ENTRIES(...) case is tested before the
		// general NODETSOCMD cases, so VSAM output without a TSO MESSAGE object goes to
		// createVsamInfoJsonData and not to the plain data/message reply.
		if (cmdData[0].equals("EXECSQL") || cmdData[0].equals("VSAM") || cmdData[0].equals("IMS")) {
			outStr.append(ZiZiUtils.cmdRespEscapeJS(ZiZiUtils.getStringValue(outData, outData.length-1)));
		} else if (cmdData[0].equals("FTPJSONGET")) {
			// send output directly
			outStr.append(ZiZiUtils.cmdRespEscapeJS(createArrElemData(outData, outData.length - 1)));
		} else if (cmdData[0].equals("FTPMESSAGE") || cmdData[0].equals("EXEC") || cmdData[0].equals("SUBMIT")) {
			// send output directly
			outStr.append(ZiZiUtils.cmdRespEscapeJS(createJsonArrElemData(outData, outData.length - 1)));
		} else if (cmdData[0].equals("LISTCAT")) {
			// create JSON with data elements and parse output
			outStr.append(createListcatParsedJsonArrElemObjsData(outData, outData.length - 1, "rc", cmdRc));
		} else if (cmdData[0].equals("NODETSOCMD") && cmdData[1].equals("LISTCAT")
				&& cmdData[2].startsWith("ENTRIES(") && outData[0].indexOf("{\"TSO MESSAGE\":{") == -1) {
			// create JSON with data elements and parse output
			outStr.append(createVsamInfoJsonData(outData, outData.length - 1, "rc", cmdRc));
		} else if (cmdData[0].equals("LISTDS")) {
			// create JSON with data elements and parse output
			outStr.append(createListdsParsedJsonFldsData(outData, outData.length - 1, "rc", cmdRc));
		} else if (cmdData[0].equals("MESSAGE") || cmdData[0].equals("DELETE") || cmdData[0].equals("ALLOCATE")) {
			// send output and Tail Data directly
			outStr.append(ZiZiUtils.cmdRespEscapeJS(
					createJsonObjData(outData, outData.length - 1, cmdresp_OBJKEY, "message", null, null, null, "rc", cmdRc)));
		} else if (cmdData[0].equals("DSBROWSE")) {
			// send output and Tail Data directly
			String base64= null;
			// The length check keeps cmdData[0], the command name itself, from being read as the
			// base64 element when only two elements exist; the tag prefix is cut off by its
			// constant length.
			if (cmdData.length>2 && cmdData[cmdData.length-2].startsWith("<ZZBASE64>")) {
				base64= cmdData[cmdData.length-2].substring(ZiZiConstants.ZZAGENT_TAG_ZZBASE64_LEN);
			}
			// The "file" member carries cmdData[1], or an empty string when the command came with
			// no arguments.
			outStr.append(ZiZiUtils.cmdRespEscapeJS(
					createJsonObjData(outData, outData.length - 1, cmdresp_OBJKEY, "data", base64, "file", cmdData.length > 1 ? cmdData[1]:"", "rc", cmdRc)));
		} else if (cmdData[0].equals("NODETSOCMD") && outData[0].indexOf("{\"TSO MESSAGE\":{") > -1) {
			// send output and Tail Data directly
			// merge data from multi-lines
			if (cmdRc == 0) {
				// On rc 0 each line is taken as one JSON object and they are merged into an array;
				// on failure the raw lines are sent as quoted messages with the rc.
				outStr.append(ZiZiUtils.cmdRespEscapeJS(
						createMergedJsonArrObjData(outData, outData.length - 1, cmdresp_OBJKEY)));

			} else {
				outStr.append(ZiZiUtils.cmdRespEscapeJS(
						createJsonObjData(outData, outData.length - 1, cmdresp_OBJKEY, "message", null, null, null, "rc", cmdRc)));
			}

		} else if (cmdData[0].equals("NODETSOCMD") && outData[0].indexOf("{\"TSO MESSAGE\":{") == -1) {
			// send output and Tail Data directly
			if (cmdRc == 0) {
				outStr.append(ZiZiUtils.cmdRespEscapeJS(
						createJsonObjData(outData, outData.length - 1, cmdresp_OBJKEY, "data", null, null, null, "rc", cmdRc)));
			} else {
				outStr.append(ZiZiUtils.cmdRespEscapeJS(
						createJsonObjData(outData, outData.length - 1, cmdresp_OBJKEY, "message", null, null, null, "rc", cmdRc)));
			}
		} else if (cmdData[0].equals("NODEISFCMD")) {
			// Both this case and any output in which indexOfStarts finds "<ZZ" are converted from
			// tagged lines to JSON objects by createXmlJsonObjData.
			outStr.append(
					ZiZiUtils.cmdRespEscapeJS(createXmlJsonObjData(outData, outData.length - 1, cmdresp_OBJKEY)));
		} else if (ZiZiUtils.indexOfStarts(outData, "<ZZ") > -1) {
			// send output with XML to JSON data conversion
			outStr.append(
					ZiZiUtils.cmdRespEscapeJS(createXmlJsonObjData(outData, outData.length - 1, cmdresp_OBJKEY)));
		} else {
			// if unknown just send value
			outStr.append(ZiZiUtils.cmdRespEscapeJS(ZiZiUtils.getStringValue(outData, outData.length-1)));
		}
		return outStr;
	}

	// Utilities
	//
	private String createJsonObjData(String[] outData, int outSize, String respObjKey,
			String dataObjKey, String base64, String targetObjKey, String targetVal, String rcObjKey, int rcVal) {
		// Example: outData {"A","B","x"}, outSize 2, keys cmdresp/message, rc 4 gives "cmdresp": {
		// "message": ["A","B"],"rc": 4}, and "x" is left out.
		StringBuilder response = new StringBuilder();
		response.append("\"" + respObjKey + "\": { \"" + dataObjKey + "\": [");
		// add output data
		if (outSize > 0) {
			for (int i = 0; i < outSize; i++) {
				if (i > 0) {
					response.append(",");
				}
				// Backslashes are doubled before quotes are escaped, so the backslashes added for
				// quotes are not doubled again.
				response.append("\"" + outData[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
			}
		}
		response.append("]");
		if (base64 != null) {
			response.append(",\""+ base64_OBJKEY+"\": [");
			// Add base64 array
			response.append(base64.substring(0, base64.length()-1));
			response.append("]");
		}
		if (targetObjKey!=null && targetVal!=null) {
			response.append(",\"" + targetObjKey + "\": \"");
			response.append(targetVal);
			response.append("\"");
		}
		if (rcObjKey!=null) {
			response.append(",\"" + rcObjKey + "\": ");
		    response.append(rcVal);
		}
		response.append("}");
		return response.toString();
	}

	/**
	 * Produces only comma-joined quoted strings; callers add the surrounding brackets themselves.
	 */
	private String createJsonArrElemData(String[] outData, int outSize) {
		StringBuilder response = new StringBuilder();
		if (outSize > 0) {
			for (int i = 0; i < outSize; i++) {
				// add comma before next entry
				if (i > 0) {
					response.append(",");
				}
				response.append("\"" + outData[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
			}
		}
		return response.toString();
	}

	/**
	 * Joins lines with commas without quoting, so every line must already be a JSON value; for
	 * {"{..}","{..}","rc"} with outSize 2 it gives {..},{..}.
	 */
	private String createArrElemData(String[] outData, int outSize) {
		StringBuilder response = new StringBuilder();
		if (outSize > 0) {
			response.append(outData[0]);
			for (int i = 1; i < outSize; i++) {
				response.append(","+outData[i]);
			}
		}
		return response.toString();
	}

	private String createMergedJsonArrObjData(String[] outData, int outSize, String respObjKey) {
		StringBuilder response = new StringBuilder();

		response.append("\"" + respObjKey + "\": [");
		// add output data
		// entries lacking the closing "}} get it appended
		if (outSize > 0) {
			response.append(closeJsonEntry(outData[0]));
			for (int i = 1; i < outSize; i++) {
				response.append("," + closeJsonEntry(outData[i]));
			}
		}
		response.append("]");

		return response.toString();
	}

	/**
	 * Example: {"K":{"V":"x   becomes {"K":{"V":"x"}}; the value is trimmed only when the suffix
	 * is added.
	 */
	private String closeJsonEntry(String instr) {
		if (!instr.endsWith("\"}}")) {
			return instr.trim() + "\"}}";
		}
		return instr;
	}

	// Parse LISTCAT output
	//
	private String createListcatParsedJsonArrElemObjsData(String[] outData, int outSize, String rcObjKey, int rcVal) {
		StringBuilder dataresp = new StringBuilder();
		StringBuilder msgresp = new StringBuilder();
		if (outSize > 0) {
			for (int i = 0; i < outSize; i++) {
				// process data entries
				String[] dataflds = outData[i].split("--");
				if (dataflds.length > 1) {
					if (dataresp.length() > 0) {
						dataresp.append(",");
					}
					String dname = dataflds[1].trim();
					String dtype = dataflds[0].trim();
					dataresp.append("{\"name\": \"" + dname + "\"," + "\"type\": \"" + dtype + "\"," + "\"vsam\": "
							+ (ZiZiUtils.indexOf(ZiZiConstants.ZZAGENT_LISTCAT_VSAM_DSTYPELIST, dtype) > -1 ? "true"
									: "false")
							+ "}");
				} else {
					// add error output data
					if (msgresp.length() > 0) {
						msgresp.append(",");
					}
					msgresp.append("\"" + outData[i].replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
				}
			}
		}
		// combine data response and message response
		return "\"data\":[" + dataresp.toString() + "]"
				+ (msgresp.length() > 0 ? ",\"message\":[" + msgresp.toString() + "]" : "")
				+ (rcObjKey!=null ? ",\"" + rcObjKey + "\": "+ rcVal : "");
	}

	// Parse LISTDS output
	//
	private String createListdsParsedJsonFldsData(String[] outData, int outSize, String rcObjKey, int rcVal) {
		StringBuilder response = new StringBuilder();
		int dataIndex = 0;
		// Keys are emitted in the iteration order of the map that mfcApp returns; dataIndex counts
		// only the emitted keys, so skipped keys never leave a stray comma.
		Map<String, ArrayList<String>> displayData = mfcApp.getTSOCmdListdsDispData(outData, outSize);
		for (String key : displayData.keySet()) {
			// skip ignored entries
			if (ZiZiUtils.indexOf(ZiZiConstants.ZZAGENT_LISTDS_IGNORE_KEYLIST, key) > -1) {
				continue;
			}
			// add separator
			if (dataIndex++ > 0) {
				response.append(",");
			}
			// add key value
			if (ZiZiUtils.indexOf(ZiZiConstants.ZZAGENT_LISTDS_ARR_KEYLIST, key) > -1) {
				// create array
				StringBuilder strarr = new StringBuilder();
				// Array keys emit every value as a quoted string, while the other branches use
				// only the first value.
				for (int i = 0; i < displayData.get(key).size(); i++) {
					if (i > 0) {
						strarr.append(",");
					}
					strarr.append("\"" + displayData.get(key).get(i) + "\"");
				}
				// create JSON data
				response.append("\"" + key.toLowerCase(Locale.ENGLISH) + "\": [" + strarr.toString() + "]");
			} else if (key.equals("MEMBERS_TOTAL") && displayData.get(key).get(0).startsWith("NOT_AVAILABLE")) {
				// An unavailable member count becomes a message holding the text between
				// "_REASON(" and ")".
				response.append("\"message\": [ \""
						+ ZiZiUtils.extractKeyedValue(displayData.get(key).get(0), "_REASON(", ")", false) + "\" ]");
			} else if (ZiZiUtils.indexOf(ZiZiConstants.ZZAGENT_LISTDS_INT_KEYLIST, key) > -1
					&& ZiZiUtils.isRealNumber(displayData.get(key).get(0))) {
				// Integer keys are written unquoted only when the value passes isRealNumber;
				// otherwise they fall to the quoted form below.
				response.append("\"" + key.toLowerCase(Locale.ENGLISH) + "\": " + displayData.get(key).get(0));
			} else {
				response.append("\"" + key.toLowerCase(Locale.ENGLISH) + "\": \"" + displayData.get(key).get(0) + "\"");
			}
		}
		// When no key was emitted, the raw output lines are returned as the message array instead.
		if (dataIndex == 0) {
			response.append("\"message\": [" + createJsonArrElemData(outData, outSize) + "]");
		}
		// Return to parser
		if (rcObjKey!=null) {
			response.append(",\"" + rcObjKey + "\": ");
		    response.append(rcVal);
		}
		return response.toString();
	}

	// Parse VSAM data out, generate VSAM Json
	//
	private String createVsamInfoJsonData(String[] outData, int outSize, String rcObjKey, int rcVal) {
		StringBuilder response = new StringBuilder();
		boolean assocFlag = false;
		// The display keys are dotted paths such as name.dataset, name.field or
		// name.associations.type, and each key is split on dotPattern into hlqs.
		Map<String, String> displayData = mfcApp.getTSOCmdVsamDispData(outData, outSize);

		for (String key : displayData.keySet()) {
			String[] hlqs = ZiZiUtils.splitL0LT(key, ZiZiConstants.dotPattern);
			// A key with fewer than three parts after an associations run closes the nested
			// associations object before the key is handled.
			if (assocFlag) {
				if (hlqs.length < 3) {
					assocFlag = false;
					response.append("}");
				}
			}
			// Every field starts with a comma, so the map must give each object's dataset key
			// before its other fields. Example: X.dataset=D then X.f=5, with f not in
			// ZZAGENT_LISTCAT_STR_KEYLIST, gives "X" : { "dataset" : "D", "f" : 5}.
			if (hlqs.length == 2) {
				if (hlqs[1].equals("dataset")) {
					// close previous object before starting a new one
					if (response.length() > 0) {
						response.append("},");
					}
					response.append("\"" + hlqs[0] + "\" : { " +
									"\"" + hlqs[1] + "\" : \"" + displayData.get(key) + "\"");
				} else {
					boolean useqts = ZiZiUtils.indexOf(ZiZiConstants.ZZAGENT_LISTCAT_STR_KEYLIST, hlqs[1]) > -1; 
					response.append(", \"" + hlqs[1] + "\" : " + 
									(useqts ? "\"" : "") + displayData.get(key) + (useqts ? "\"" : ""));
				}
			} else if (hlqs.length == 3 && hlqs[1].equals("associations")) {
				// Only the first associations key opens the nested object; each value is split at
				// its commas, so "A,B" becomes [ "A","B" ].
				response.append(",");
				if (!assocFlag) {
					assocFlag = true;
					response.append("\"" + hlqs[1] + "\" : { ");
				}
				response.append(
						"\"" + hlqs[2] + "\" : [ \"" + displayData.get(key).replace(",", "\",\"") + "\" ]");
			}
		}

		// An empty response means that no key matched any pattern, so the LISTCAT output lines are
		// sent as messages with the rc.
		if (response.length() == 0) {
			// data not yet available, send LISTCAT errors
			// Return to parser
			response.append("\"message\": [" + createJsonArrElemData(outData, outSize) + "]");
			if (rcObjKey!=null) {
				response.append(",\"" + rcObjKey + "\": ");
				response.append(rcVal);
			}
			return response.toString();
		}
		// Closes an associations object that is still open and then the last dataset object,
		// before rc is appended.
		if (assocFlag) {
			response.append("}");
		}
		// Return to parser
		response.append("}");
		if (rcObjKey!=null) {
			response.append(",\"" + rcObjKey + "\": ");
			response.append(rcVal);
		}
		return response.toString();
	}

	// Parse XML data out, convert it to JSON
	//
	private String createXmlJsonObjData(String[] outData, int outSize, String respObjKey) {
		StringBuilder response = new StringBuilder();
		int dataIndex = 0;
		// add return array key
		response.append("\"" + respObjKey + "\": {");
		// grab row/col data
		// Map of data
		Map<String, ArrayList<String>> xmlData = getXMLdata(outData, outSize);
		// add data as JSON
		for (Map.Entry<String, ArrayList<String>> entry : xmlData.entrySet()) {
			// add JSON separator
			if (dataIndex++ > 0) {
				response.append(",");
			}
			// add tag key
			response.append(getTagKey(entry.getKey()).toLowerCase(Locale.ENGLISH));
			int valSize = entry.getValue().size();
			// add array if multiple entries
			if (valSize > 1) {
				response.append("[");
			}
			// add tag data
			for (int i = 0; i < valSize; i++) {
				// add separating comma
				if (i > 0) {
					response.append(",");
				}
				// get tag data
				response.append(getTagValue(entry.getKey(), entry.getValue().get(i)));
			}
			// close array
			if (valSize > 1) {
				response.append("]");
			}
		}
		response.append("}");
		return response.toString();
	}

	private Map<String, ArrayList<String>> getXMLdata(String[] outData, int outSize) {
		Map<String, ArrayList<String>> response = new LinkedHashMap<String, ArrayList<String>>();
		String[] tagEntry;
		// outData is rewritten in place, so the caller's array holds the renamed tags afterwards.
		// Example: <ZZTITLES>'NAME' 'TYPE' becomes <ZZCOLUMN>NAME<ZZCOLUMN>TYPE.
		for (int i = 0; i < outSize; i++) {
			// Modify Column Titles
			if (outData[i].indexOf(ZZTITLESTAG) > -1) {
				// set ZZCOLUMN tag
				outData[i] = outData[i].replace(ZZTITLESTAG, ZZCOLUMNTAG)
						.replace("' '", ZZCOLUMNTAG) // split columns
						.replace("'", ""); // remove quotes
			}
			// Modify row headers
			if (outData[i].indexOf(ZZCOLSTAG) > -1) {
				// set ZZROW tag
				outData[i] = outData[i].replace(ZZCOLSTAG, ZZROWTAG);
			}

			// Lines without a tag are collected under ZZDATATAG together with their full text.
			tagEntry = getTagEntry(outData[i]);
			if (!response.containsKey(tagEntry[0])) {
				response.put(tagEntry[0], new ArrayList<String>());
			}
			response.get(tagEntry[0]).add(tagEntry[1]);
		}
		return response;
	}

	private String getTagValue(String tagKey, String tagValue) {
		StringBuilder response = new StringBuilder();
		// A value that contains its own tag again is split on it, so NAME<ZZCOLUMN>TYPE under
		// <ZZCOLUMN> gives ["NAME","TYPE"]; the tag is used as a regex, and the tags used here
		// contain no regex metacharacters.
		if (tagValue.indexOf(tagKey) > -1) {
			String[] valueArray = tagValue.split(tagKey);
			response.append("[");
			for (int i = 0; i < valueArray.length; i++) {
				if (i > 0) {
					response.append(",");
				}
				response.append("\"" + valueArray[i] + "\"");
			}
			response.append("]");
			return response.toString();
		}
		// no value in tag just add it to JSON
		return "\"" + tagValue + "\"";
	}

	/**
	 * Drops the first ZZTAG_LEN characters and the closing '>', then returns the name quoted and
	 * followed by a colon, ready to be lowercased by the caller.
	 */
	private String getTagKey(String tagKey) {
		// strip out '<','/','>'
		return "\"" + tagKey.substring(ZiZiConstants.ZZTAG_LEN, tagKey.length() - 1) + "\":";
	}

	// Simple XML tag parser
	// dependent on fact that tag will be of type <tag>value or <tag/>value
	private String[] getTagEntry(String inStr) {
		// return <zztag... & next character after the tag or <ZZDATA & entire entry
		int start = inStr.indexOf('<');
		// set default return values tag & entry...
		if (start == -1) {
			return new String[] { ZZDATATAG, inStr };
		}
		// Text before the first '<' is discarded: x<ZZROW>1 2 gives tag <ZZROW> and value "1 2"; a
		// '<' with no later '>' falls back to ZZDATATAG with the whole line.
		int end = inStr.indexOf('>', start) + 1;
		if (end == 0) {
			return new String[] { ZZDATATAG, inStr };
		}
		return new String[] { inStr.substring(start, end), inStr.substring(end) };
	}
}
