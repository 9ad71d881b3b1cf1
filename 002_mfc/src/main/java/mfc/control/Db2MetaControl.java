/*
 * Caches Db2 column metadata per table name, plus a separate table size per name, in two maps that
 * are guarded by the instance lock. add parses a JSON SQL response and reads the rows at
 * sqlresp.resultset[0].row. It builds one Db2MetaObject per row and stores the list under the
 * table name through put. It returns the response's message array as JSON text when there are no
 * rows, the exception text on a parse or cast failure, and otherwise an empty string.
 */
package mfc.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mfc.control.objects.Db2MetaObject;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/*
 * Db2MetaControl - control data access for Db2 META Data
 */
public class Db2MetaControl {

	// Db2META MAP:: key: <tablename>, Value: list<Db2MetaObject>
	private Map<String, ArrayList<Db2MetaObject>> metaMap = new HashMap<String, ArrayList<Db2MetaObject>>();
	/**
	 * Sizes are kept apart from metaMap, and remove only drops the metadata entry, so a table's
	 * size stays stored after its metadata is removed.
	 */
	private Map<String, Integer> sizeMap = new HashMap<String, Integer>();

	// Synchronized map methods
	public synchronized boolean containsKey(String key) {
		return metaMap.containsKey(key);
	}

	public synchronized ArrayList<Db2MetaObject> get(String key) {
		return metaMap.get(key);
	}

	public synchronized void put(String key, ArrayList<Db2MetaObject> value) {
		metaMap.put(key, value);
	}

	public synchronized void remove(String key) {
		metaMap.remove(key);
	}

	public synchronized Integer getSize(String tablename) {
		return sizeMap.get(tablename);
	}

	public synchronized void putSize(String tablename, Integer tablesize) {
		sizeMap.put(tablename, tablesize);
	}

	@SuppressWarnings("unchecked")
	public synchronized String add(String tablename, String jsonResponseStr) {
		try {
			JSONParser jsonparser = new JSONParser();

			// parse into JSONObject
			JSONObject responseJson = (JSONObject) jsonparser.parse(jsonResponseStr);

			// get array response
			JSONObject sqlrespJson = (JSONObject) responseJson.get("sqlresp");
			JSONArray resultsetJsonA = (JSONArray) sqlrespJson.get("resultset");
			JSONObject resultsetJson = (JSONObject) resultsetJsonA.get(0);
			JSONArray rowJsonA = (JSONArray) resultsetJson.get("row");
			// createDb2Meta
			ArrayList<Db2MetaObject> metaList = new ArrayList<Db2MetaObject>();
			for (Object rowJson : rowJsonA) {
				String name = (String) ((JSONObject) rowJson).get("NAME");
				String coltype = (String) ((JSONObject) rowJson).get("COLTYPE");
				Long length = (Long) ((JSONObject) rowJson).get("LENGTH");
				Long scale = (Long) ((JSONObject) rowJson).get("SCALE");
				Long ccsid = (Long) ((JSONObject) rowJson).get("CCSID");
				// A NULLS value of "Y" in either case gives true and any other string gives false;
				// a row without NULLS throws NullPointerException, which the catch returns as
				// text.
				boolean nulls = ((String) ((JSONObject) rowJson).get("NULLS")).equalsIgnoreCase("Y");
				metaList.add(new Db2MetaObject(name, coltype, length, scale, ccsid, nulls));
			}
			// With no rows nothing is stored, so an earlier list for this table is kept; if there
			// is no message array either, the method falls through to return "".
			if (metaList.isEmpty()) {
				JSONArray messageJsonA = (JSONArray) sqlrespJson.get("message");
				if (messageJsonA != null) {
					return messageJsonA.toJSONString();
				}
			} else {
				// put locks on this same instance, which the current thread already holds, so the
				// reentrant call does not block.
				put(tablename, metaList);
			}
		} catch (Exception e) {
			return e.toString();
		}
		return "";
	}
}
