/*
 * Every request reads the cluster's whole record list from the data-set store, and write, update
 * and delete write the whole list back. Handle numbers come from one static counter shared by all
 * sessions.
 */
package mfc.stubs.host;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Part of the z/OS host stand-in: the VSAM API (VSAM\nAPI\n<json>) on its clusters, a handle per
 * open on the connection. A KSDS keeps its records in key order.
 */
public class Vsam {

	static final ObjectMapper JSON = new ObjectMapper();
	private static final AtomicInteger handles = new AtomicInteger();

	/** An open cluster and the position in it. */
	static class Handle {
		final String dsn;
		final String[] cat;
		int next, last = -1;

		Handle(String dsn, String[] cat) {
			this.dsn = dsn;
			this.cat = cat;
		}

		boolean ksds() {
			return cat[0].equals("KSDS");
		}

		String key(String record) {
			int off = Integer.parseInt(cat[1]), len = Integer.parseInt(cat[2]);
			return record.length() < off + len ? record.substring(Math.min(off, record.length())) : record.substring(off, off + len);
		}
	}

	private final HostStub host;

	public Vsam(HostStub host) {
		this.host = host;
	}

	static String text(JsonNode req, String field) {
		JsonNode n = req.get(field);
		return n == null || n.isNull() ? null : n.asText();
	}

	/** The reply body for one request: the wrapped JSON object and the echo line. */
	static String reply(String wrapper, ObjectNode resp, int rc) {
		resp.put("rc", rc);
		return "{\"" + wrapper + "\":" + resp + "}\n" + wrapper.replace("resp", "").toUpperCase() + " " + resp.get("cmd").asText() + " " + rc;
	}

	static String error(String wrapper, ObjectNode resp, String message, int rc) {
		resp.putArray("message").add(message);
		return reply(wrapper, resp, rc);
	}

	public String api(String json, HostStub.Session session) throws Exception {
		JsonNode req = JSON.readTree(json);
		String cmd = text(req, "cmd") == null ? "" : text(req, "cmd").toLowerCase();
		ObjectNode resp = JSON.createObjectNode().put("cmd", cmd);
		if (cmd.equals("open")) {
			String dsn = Datasets.resolve("'" + text(req, "dsn").replace("'", "") + "'", host.user);
			String[] cat = host.data.vsam(dsn);
			if (cat == null) return error("vsamresp", resp, "IDC3012I ENTRY " + dsn + " NOT FOUND IN THE VSAM CATALOG", 8);
			int fh = handles.incrementAndGet();
			session.handles.put(fh, new Handle(dsn, cat));
			resp.put("fh", fh).put("dsn", dsn).put("type", cat[0].toLowerCase()).put("lrecl", Integer.parseInt(cat[3]));
			return reply("vsamresp", resp, 0);
		}
		if (cmd.equals("closeall")) {
			session.handles.values().removeIf(h -> h instanceof Handle);
			return reply("vsamresp", resp, 0);
		}
		JsonNode fhNode = req.get("fh");
		Object h = fhNode == null ? null : session.handles.get(fhNode.asInt());
		if (!(h instanceof Handle handle)) return error("vsamresp", resp, "FILE HANDLE " + (fhNode == null ? "null" : fhNode.asText()) + " IS NOT OPEN", 8);
		resp.put("fh", fhNode.asInt());
		List<String> records = new ArrayList<>(host.data.read(handle.dsn));
		String record = text(req, "record");
		switch (cmd) {
			case "close":
				session.handles.remove(fhNode.asInt());
				return reply("vsamresp", resp, 0);
			case "read":
				return read(req, resp, handle, records);
			case "write": {
				if (record == null) return error("vsamresp", resp, "RECORD REQUIRED", 8);
				int at = records.size();
				if (handle.ksds()) {
					String key = handle.key(record);
					at = 0;
					while (at < records.size() && handle.key(records.get(at)).compareTo(key) < 0) at++;
					if (at < records.size() && handle.key(records.get(at)).equals(key))
						return error("vsamresp", resp, "DUPLICATE KEY " + key.trim(), 8);
				}
				records.add(at, record);
				break;
			}
			case "update": {
				if (record == null) return error("vsamresp", resp, "RECORD REQUIRED", 8);
				// A KSDS update finds its target by the key inside the new record and needs no
				// earlier read, whereas VSAM requires the record to be read for update first; an
				// ESDS replaces the last record read.
				int at = handle.ksds() ? indexOf(handle, records, handle.key(record)) : handle.last;
				if (at < 0) return error("vsamresp", resp, "RECORD NOT FOUND", 8);
				records.set(at, record);
				break;
			}
			case "delete": {
				if (!handle.ksds()) return error("vsamresp", resp, "DELETE IS NOT ALLOWED FOR AN ESDS", 8);
				String key = text(req, "key") != null ? keyOf(req) : handle.last >= 0 && handle.last < records.size() ? handle.key(records.get(handle.last)) : null;
				int at = key == null ? -1 : indexOf(handle, records, key);
				if (at < 0) return error("vsamresp", resp, "RECORD NOT FOUND", 8);
				records.remove(at);
				if (handle.next > at) handle.next--;
				handle.last = -1;
				break;
			}
			default:
				return error("vsamresp", resp, "UNKNOWN VSAM COMMAND " + cmd, 8);
		}
		host.data.write(handle.dsn, records);
		resp.put("numrecs", records.size());
		return reply("vsamresp", resp, 0);
	}

	private static String keyOf(JsonNode req) {
		String key = text(req, "key");
		if ("hex".equalsIgnoreCase(text(req, "keyfmt"))) key = new String(HexFormat.of().parseHex(key));
		return key;
	}

	private static int indexOf(Handle handle, List<String> records, String key) {
		for (int i = 0; i < records.size(); i++)
			if (handle.key(records.get(i)).trim().equals(key.trim())) return i;
		return -1;
	}

	private String read(JsonNode req, ObjectNode resp, Handle handle, List<String> records) throws Exception {
		if (text(req, "key") != null) {
			String key = keyOf(req);
			handle.next = 0;
			while (handle.next < records.size() && handle.key(records.get(handle.next)).compareTo(key) < 0) handle.next++;
		} else if (text(req, "rba") != null) {
			// The position is the RBA divided by the record length, counting no control-interval
			// boundaries, which real VSAM RBAs do include.
			handle.next = Integer.parseInt(text(req, "rba")) / Integer.parseInt(handle.cat[3]);
		}
		Copybook cb = null;
		if (text(req, "copyb") != null) {
			cb = Copybook.find(host, text(req, "copyb"));
			if (cb == null) return error("vsamresp", resp, "COPYBOOK " + text(req, "copyb") + " NOT FOUND IN COPYBPDS", 8);
		}
		int count = req.has("count") && req.get("count").asInt() > 0 ? req.get("count").asInt() : 1;
		ArrayNode data = resp.putArray("data");
		for (int n = 0; n < count && handle.next < records.size(); n++) {
			String rec = records.get(handle.next);
			handle.last = handle.next++;
			if (cb != null) data.add(JSON.valueToTree(cb.split(rec, !"NO".equalsIgnoreCase(text(req, "datatype")))));
			else if ("hex".equalsIgnoreCase(text(req, "recfmt"))) data.add(HexFormat.of().withUpperCase().formatHex(rec.getBytes()));
			else data.add(rec);
		}
		resp.put("numrecs", data.size()).put("eof", handle.next >= records.size() ? "yes" : "no");
		return reply("vsamresp", resp, data.isEmpty() ? 4 : 0);
	}
}
