/*
 * Builds a JSON text in respJson one key/value pair at a time, where each pair is tagged with a
 * section index such as PCB, SENSEG or SEGM. processJsonField first calls setJsonFlags, which
 * closes every open section at the same or a deeper nesting level. It then either opens the tagged
 * section or starts a new object in that section's array, and finally setJsonFlds appends the
 * pair. jsonFlagIndx holds the sections still open and jsonPos marks where each array's current
 * object began, so calls must arrive in the order the nested output should read.
 */
package mfc.server.agt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImsPsbInfo {
	public static final String OBJSTA_JSONTAG = "{", OBJEND_JSONTAG = "}";
	public static final String ARRSTA_JSONTAG = "[", ARREND_JSONTAG = "]";
	public static final String QUOTE_JSONTAG = "\"", COLON_JSONTAG = ":", COMMA_JSONTAG = ",", SPC = " ";

	// constant string
	public static final String PARENTHSTA_CONST  = "(", PARENTHEND_CONST  = ")",
			                   PARENTHENDCOMMA_CONST = "),", ASTERISK_CONST = "*",
			                   EQ_CONST = "=", DBD_CONST = "DBD";
	public static final String AREA_CONST = "AREA", DATASET_CONST = "DATASET",
						       SEGM_CONST = "SEGM", LCHILD_CONST = "LCHILD",
						       FIELD_CONST = "FIELD", XDFLD_CONST = "XDFLD",
						       DFSMAP_CONST = "DFSMAP",  DFSCASE_CONST = "DFSCASE",
						       DFSMARSH_CONST = "DFSMARSH";
	public static final String PSB_CONST = "PSB",
			                   PCB_CONST = "PCB",
							   LABEL_CONST = "LABEL",
							   SENSEG_CONST = "SENSEG",
							   SENFLD_CONST = "SENFLD",
							   PSBGEN_CONST = "PSBGEN";
	// JSON tags
	public static final String END_CONST = "END", SP_QUOTE_JSON = " \"", SP_ARRSTA_JSON = " [",
							   SP_OBJEND_JSON = " }", SPCed_OBJSTA_JSON = " { ",
			                   PCB_ARRSTA_JSON = "\"PCB\": [",
			                   SENSEG_ARRSTA_JSON = "\"SENSEG\": [",
			                   SENFLD_ARRSTA_JSON = "\"SENFLD\": [",
			                   AREA_ARRSTA_JSON = "\"AREA\": [",
			                   DATASET_ARRSTA_JSON = "\"DATASET\": [",
			                   SEGM_ARRSTA_JSON = "\"SEGM\": [",
			                   FIELD_ARRSTA_JSON = "\"FIELD\": [",
							   LCHILD_ARRSTA_JSON = "\"LCHILD\": [",
							   XDFLD_ARRSTA_JSON = "\"XDFLD\": [",
							   DFSMAP_ARRSTA_JSON = "\"DFSMAP\": [",
							   DFSCASE_ARRSTA_JSON = "\"DFSCASE\": [",
							   DFSMARSH_OBJSTA_JSON = "\"DFSMARSH\": { ",
							   PSBGEN_OBJSTA_JSON = "\"PSBGEN\": { ",
							   DBD_OBJSTA_JSON = "\"DBD\": { ",
			                   PSB_OBJSTA_JSON = "\"PSB\": { ",
							   LABEL_QT_JSON = "\"LABEL\": \"",
			                   QT_COLN_SP_QT_JSON = "\": \"",
							   PCB_ARROBJSTA_JSON = "\"PCB\": [ { ",
							   COMA_SP_SENSEG_ARROBJSTA_JSON = ", \"SENSEG\": [ { ",
			                   COMA_SP_SENFLD_ARROBJSTA_JSON = ", \"SENFLD\": [ { ",
			                   COMA_SP_AREA_ARROBJSTA_JSON = ", \"AREA\": [ { ",
			                   COMA_SP_DATASET_ARROBJSTA_JSON = ", \"DATASET\": [ { ",
							   COMA_SP_SEGM_ARROBJSTA_JSON = ", \"SEGM\": [ { ",
			                   COMA_SP_FIELD_ARROBJSTA_JSON = ", \"FIELD\": [ { ",
			                   COMA_SP_LCHILD_ARROBJSTA_JSON = ", \"LCHILD\": [ { ",
			                   COMA_SP_XDFLD_ARROBJSTA_JSON = ", \"XDFLD\": [ { ",
							   COMA_SP_DFSMAP_ARROBJSTA_JSON = ", \"DFSMAP\": [ { ",
							   COMA_SP_DFSCASE_ARROBJSTA_JSON = ", \"DFSCASE\": [ { ",
							   COMA_SP_DFSMARSH_OBJSTA_JSON = ", \"DFSMARSH\": { ",
							   COMA_SP_PSBGEN_OBJSTA_JSON = ", \"PSBGEN\": { ",
							   COMA_SP_LABEL_QT_JSON =", \"LABEL\": \"",
			                   COMA_SP_QT_JSON = ", \"",
							   ARROBJ_TOKEN_JSON = " }, { ",
							   SPCed_OBJARREND_JSON = " } ]";

	// JSON field indexes
	public static final int nopIndx = 0, pcbIndx = 1,
							sensegIndx = 2, senfldIndx =3,
							psbgenIndx = 4, dbdIndx = 5,
							dsnIndx = 6,
							areaIndx = 7, segmIndx = 8,
							fieldIndx = 9, dfsmarshIndx = 10,
							lchildIndx = 11, xdfldIndx = 12,
							dfsmapIndx = 13, dfscaseIndx = 14,
							endIndx = 15,
			                jsonFldsTotal = 16;
	// srcId value
	public static final int psbSrcId = 1, dbdSrcId = 2;

	/**
	 * Output accumulates here: section openers, element separators, closers and pairs, but no
	 * method here adds a brace before the first member.
	 */
	public StringBuilder respJson;
	/**
	 * jsonPos[i] is the respJson length just after section i's current element was opened;
	 * jsonParPosIndx[i] names the section whose jsonPos bounds the search for i's opener; all
	 * jsonPos start at 0, so top-level sections search the whole buffer.
	 */
	private int [] jsonPos, jsonParPosIndx;
	/**
	 * True for sections written as arrays of objects, false for PSBGEN, DBD, DFSMARSH and the two
	 * placeholder indexes.
	 */
	private boolean [] jsonArrObjType;
	/**
	 * Text written when a section opens and when it closes; the PCB and DBD openers carry no
	 * leading comma, while the others assume a member was already written before them.
	 */
	private String [] jsonFlagStaStr,
			jsonFlagEndStr;
	   /**
	    * Sections opened and not yet closed, in opening order; setJsonFlags closes them from the
	    * end.
	    */
	   private ArrayList<Integer> jsonFlagIndx;
	   /**
	    * Nesting depth per section; writing a section closes every other open section at its depth
	    * or deeper.
	    */
	   private Map<Integer, Integer> jsonLevel;

	/**
	 * Pairs each section name except the two placeholders with its index and with psbSrcId or
	 * dbdSrcId.
	 */
	public ImsPsbInfoObjs[] mainControl;
    public ImsPsbInfo()
	{
		respJson = new StringBuilder();
		jsonFlagIndx  = new ArrayList<Integer>();

        jsonPos = new int[jsonFldsTotal];
        for (int i = 0;i < jsonFldsTotal;i++) jsonPos[i] = 0;

        // Parent per section: SEGM under DATASET; FIELD, LCHILD, DFSMAP and DFSCASE under SEGM;
        // DFSMARSH under FIELD; XDFLD under LCHILD.
        jsonParPosIndx = new int [jsonFldsTotal];
        jsonParPosIndx[nopIndx] = nopIndx;
        jsonParPosIndx[pcbIndx] = nopIndx;
        jsonParPosIndx[sensegIndx] = pcbIndx;
        jsonParPosIndx[senfldIndx] = sensegIndx;
        jsonParPosIndx[psbgenIndx] = nopIndx;
        jsonParPosIndx[dbdIndx] = nopIndx;
        jsonParPosIndx[dsnIndx] = nopIndx;
        jsonParPosIndx[areaIndx] = nopIndx;
        jsonParPosIndx[segmIndx] = dsnIndx;
        jsonParPosIndx[fieldIndx] = segmIndx;
        jsonParPosIndx[dfsmarshIndx] = fieldIndx;
        jsonParPosIndx[lchildIndx] = segmIndx;
        jsonParPosIndx[xdfldIndx] = lchildIndx;
        jsonParPosIndx[dfsmapIndx] = segmIndx;
        jsonParPosIndx[dfscaseIndx] = segmIndx;
        jsonParPosIndx[endIndx] = nopIndx;

        jsonFlagStaStr = new String [jsonFldsTotal];
	    jsonFlagStaStr[nopIndx] = "";
		jsonFlagStaStr[pcbIndx] = "\"PCB\": [ { ";
		jsonFlagStaStr[sensegIndx] = ", \"SENSEG\": [ { ";
		jsonFlagStaStr[senfldIndx] = ", \"SENFLD\": [ { ";
		jsonFlagStaStr[psbgenIndx] = ", \"PSBGEN\": { ";
		jsonFlagStaStr[dbdIndx] = "\"DBD\": { ";
		jsonFlagStaStr[dsnIndx] = ", \"DATASET\": [ { ";
		jsonFlagStaStr[areaIndx] = ", \"AREA\": [ { ";
		jsonFlagStaStr[segmIndx] = ", \"SEGM\": [ { ";
		jsonFlagStaStr[fieldIndx] = ", \"FIELD\": [ { ";
		jsonFlagStaStr[dfsmarshIndx] = ", \"DFSMARSH\": { ";
		jsonFlagStaStr[lchildIndx] = ", \"LCHILD\": [ { ";
		jsonFlagStaStr[xdfldIndx] = ", \"XDFLD\": [ { ";
		jsonFlagStaStr[dfsmapIndx] = ", \"DFSMAP\": [ { ";
		jsonFlagStaStr[dfscaseIndx] = ", \"DFSCASE\": [ { ";
		jsonFlagStaStr[endIndx] = "";

        jsonFlagEndStr= new String [jsonFldsTotal];
	    jsonFlagEndStr[nopIndx] = "";
		jsonFlagEndStr[pcbIndx] = " } ]";
		jsonFlagEndStr[sensegIndx] = " } ]";
		jsonFlagEndStr[senfldIndx] = " } ]";
		jsonFlagEndStr[psbgenIndx] = " }";
		jsonFlagEndStr[dbdIndx] = " }";
		jsonFlagEndStr[dsnIndx] = " } ]";
		jsonFlagEndStr[areaIndx] = " } ]";
		jsonFlagEndStr[segmIndx] = " } ]";
		jsonFlagEndStr[fieldIndx] = " } ]";
		jsonFlagEndStr[dfsmarshIndx] = " }";
		jsonFlagEndStr[lchildIndx] = " } ]";
		jsonFlagEndStr[xdfldIndx] = " } ]";
		jsonFlagEndStr[dfsmapIndx] = " } ]";
		jsonFlagEndStr[dfscaseIndx] = " } ]";
		jsonFlagEndStr[endIndx] = "";

		jsonArrObjType = new boolean [jsonFldsTotal];
		jsonArrObjType[nopIndx] = false;
		jsonArrObjType[pcbIndx] = true;
		jsonArrObjType[sensegIndx] = true;
		jsonArrObjType[senfldIndx] = true;
		jsonArrObjType[psbgenIndx] = false;
		jsonArrObjType[dbdIndx] = false;
		jsonArrObjType[dsnIndx] = true;
		jsonArrObjType[areaIndx] = true;
		jsonArrObjType[segmIndx] = true;
		jsonArrObjType[fieldIndx] = true;
		jsonArrObjType[dfsmarshIndx] = false;
		jsonArrObjType[lchildIndx] = true;
		jsonArrObjType[xdfldIndx] = true;
		jsonArrObjType[dfsmapIndx] = true;
		jsonArrObjType[dfscaseIndx] = true;
		jsonArrObjType[endIndx] = false;

		jsonLevel = new HashMap<Integer, Integer>();
		jsonLevel.put(nopIndx, 0);
		jsonLevel.put(pcbIndx, 1);
		jsonLevel.put(sensegIndx, 2);
		jsonLevel.put(senfldIndx, 3);
		jsonLevel.put(psbgenIndx, 1);
		jsonLevel.put(dbdIndx, 0);
		jsonLevel.put(dsnIndx, 1);
		jsonLevel.put(areaIndx, 2);
		jsonLevel.put(segmIndx, 2);
		jsonLevel.put(fieldIndx, 3);
		jsonLevel.put(dfsmarshIndx, 4);
		jsonLevel.put(lchildIndx, 3);
		jsonLevel.put(xdfldIndx, 4);
		jsonLevel.put(dfsmapIndx, 3);
		jsonLevel.put(dfscaseIndx, 3);
		jsonLevel.put(endIndx, 0);

		mainControl  = new ImsPsbInfoObjs[14];
		mainControl[0] = new ImsPsbInfoObjs(psbSrcId, "PCB", pcbIndx);
		mainControl[1] = new ImsPsbInfoObjs(psbSrcId, "SENSEG", sensegIndx);
		mainControl[2] = new ImsPsbInfoObjs(psbSrcId, "SENFLD", senfldIndx);
		mainControl[3] = new ImsPsbInfoObjs(psbSrcId, "PSBGEN", psbgenIndx);
		mainControl[4] = new ImsPsbInfoObjs(dbdSrcId, "DBD", dbdIndx);
		mainControl[5] = new ImsPsbInfoObjs(dbdSrcId, "DATASET", dsnIndx);
		mainControl[6] = new ImsPsbInfoObjs(dbdSrcId, "AREA", areaIndx);
		mainControl[7] = new ImsPsbInfoObjs(dbdSrcId, "SEGM", segmIndx);
		mainControl[8] = new ImsPsbInfoObjs(dbdSrcId, "LCHILD", lchildIndx);
		mainControl[9] = new ImsPsbInfoObjs(dbdSrcId, "FIELD", fieldIndx);
		mainControl[10] = new ImsPsbInfoObjs(dbdSrcId, "XDFLD", xdfldIndx);
		mainControl[11] = new ImsPsbInfoObjs(dbdSrcId, "DFSMARSH", dfsmarshIndx);
		mainControl[12] = new ImsPsbInfoObjs(dbdSrcId, "DFSMAP", dfsmapIndx);
		mainControl[13] = new ImsPsbInfoObjs(dbdSrcId, "DFSCASE", dfscaseIndx);
	}

	//  Depends on jsonFlagIndx
	public int getJsonLevel(int jindx)
	{
		// While DFSCASE is open, FIELD moves from level 3 to 4 and DFSMARSH from 4 to 5, so a
		// FIELD nests inside the DFSCASE object instead of closing it (DFSCASE's 3 >= 4 fails).
		if ((jindx == fieldIndx || jindx == dfsmarshIndx)
			&& jsonFlagIndx.indexOf(dfscaseIndx) > -1)
			return (jsonLevel.get(jindx) + 1);
		else
			return jsonLevel.get(jindx);
	}

	public int getJsonParPosIndx(int jindx)
	{
		// With DFSCASE open, FIELD's opener is searched from the current DFSCASE element, so each
		// DFSCASE element gets its own FIELD array.
		if (jindx == fieldIndx && jsonFlagIndx.indexOf(dfscaseIndx) > -1)
			return dfscaseIndx;
		else
			return jsonParPosIndx[jindx];
	}

    public void processJsonField(String[] pkeys, String pval, int jindx)
	  {
		   setJsonFlags(jindx);
		   // array of objects
		   if (jsonArrObjType[jindx])
		   {
				// Searching only from the parent's current element decides whether this section
				// already began there: found appends a separator for a new element, not found
				// opens the array. Example: PCB, SENSEG, SENSEG, PCB, SENSEG writes a PCB array
				// with a two-element SENSEG array, then " } ]" and " }, { " for the second PCB,
				// and the last SENSEG search starts after that point, so it opens a new SENSEG
				// array.
				if (respJson.indexOf(jsonFlagStaStr[jindx], jsonPos[getJsonParPosIndx(jindx)]) == -1)
				  respJson.append(jsonFlagStaStr[jindx]);
				else
				  respJson.append(" }, { ");
 			    // Child sections use this position as the start of their own opener search.
 			    jsonPos[jindx] = respJson.length();
			}
			else
			{
	  		  // Single-object sections have no separator case; the opener is appended on each
	  		  // call.
	  		  respJson.append(jsonFlagStaStr[jindx]);
			}
		  setJsonFlds(pkeys, pval);
	  }

	  public void setJsonFlds(String[] pkeys, String pval)
	  {
		  // The last key becomes the JSON name and pval its value, both inserted as given, so
		  // pkeys needs at least one entry; with exactly three keys the first is added as LABEL,
		  // e.g. keys {A, B, C} and value V give "C": "V", "LABEL": "A".
		  int pklen = pkeys.length,
				  pklastindx = pklen -1;
		  respJson.append("\"" + pkeys[pklastindx] + "\": \"" + pval + "\"");
		  if (pklen == 3)
		      respJson.append(", \"LABEL\": \"" + pkeys[0] + "\"");
	  }

	  public void setJsonFlags(int jindx)
	  {
	      // close open fields at the same or a deeper level
	      for (int flgi = jsonFlagIndx.size() -1; flgi >= 0; flgi--)
		  {
			  // Walking from the end lets remove(int) drop an entry by position without shifting
			  // entries not yet visited; the section being written is never closed here, so its
			  // array stays open for another element.
			  if (jsonFlagIndx.get(flgi) != jindx
					  && getJsonLevel(jsonFlagIndx.get(flgi)) >= getJsonLevel(jindx))
			  {
				  respJson.append(jsonFlagEndStr[jsonFlagIndx.get(flgi)]);
				  jsonFlagIndx.remove(flgi);
			  }
		  }
		  // Adding only when absent keeps each section in the list at most once.
		  if (jsonFlagIndx.indexOf(jindx) == -1)
            jsonFlagIndx.add(jindx);
	  }

	/**
	 * Inner, non-static class, so each instance belongs to an ImsPsbInfo; it only stores the three
	 * values passed in.
	 */
	public class ImsPsbInfoObjs {
		public int srcId;
		public String jsonFldStr;
		public int jsonFldIndx;

		public ImsPsbInfoObjs(int srcid, String jfstr, int jfindx)
		{
			srcId = srcid;
			jsonFldStr = jfstr;
			jsonFldIndx = jfindx;
		}
	}
}
