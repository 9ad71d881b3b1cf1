/*
 * Answers IMS API requests in JSON. api handles APSB, COMMIT, TERM/TALL and DPSB against the
 * session's handle map. For other calls it finds the PSB by fh and the PCB by name or DBD name,
 * reads the DBD source for segment parents and fields, and parses up to fifteen SSAs. Gets run
 * through get, which walks the segment lines from the PCB's saved position; ISRT, REPL and DLET
 * edit the line list and rewrite the whole file. The next, held and parent positions are kept per
 * PCB name in the Psb, so REPL and DLET need an earlier get on the same PCB.
 */
package mfc.stubs.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Part of the z/OS host stand-in: the IMS API (IMS\nAPI\n<json>). Its databases are the DBD and
 * PSB source members in the data folder's libraries (DBD ... DBDGEN, PSB ... PSBGEN), and each
 * database's segments are the lines of the data folder's .ims/<DBD name> file in hierarchical
 * sequence, the segment name in the first 8 columns and its data after them.
 */
public class Ims {

	private static final AtomicInteger handles = new AtomicInteger();
	private static final Pattern OPERAND = Pattern.compile("(\\w+)=(\\([^)]*\\)|[^,\\s]*)");

	/** A DBD: its segments' parents and fields (name to start and length). */
	static class Dbd {
		final String name;
		final Map<String, String> parent = new LinkedHashMap<>();
		final Map<String, Map<String, int[]>> fields = new LinkedHashMap<>();

		Dbd(String name) {
			this.name = name;
		}

		int level(String segment) {
			String p = parent.get(segment);
			return p == null || p.equals("0") ? 1 : level(p) + 1;
		}
	}

	/** A DB PCB of a PSB. */
	record Pcb(String name, String dbd) {
	}

	/** An allocated PSB and the position of each PCB. */
	static class Psb {
		final String name;
		final List<Pcb> pcbs;
		/** Per PCB: the next position, the segment last got (held) and the parent that GNP stays under. */
		final Map<String, Integer> next = new LinkedHashMap<>(), held = new LinkedHashMap<>(), parent = new LinkedHashMap<>();

		Psb(String name, List<Pcb> pcbs) {
			this.name = name;
			this.pcbs = pcbs;
		}
	}

	private final HostStub host;

	public Ims(HostStub host) {
		this.host = host;
	}

	/** The source member of that name holding the generation macro, from any library. */
	List<String> source(String member, String gen) throws IOException {
		try (Stream<Path> libs = Files.list(host.data.dir)) {
			for (Path lib : (Iterable<Path>) libs.filter(Files::isDirectory)::iterator) {
				Path p = lib.resolve(member.toUpperCase(Locale.ENGLISH));
				if (Files.isRegularFile(p)) {
					List<String> lines = Files.readAllLines(p);
					if (lines.stream().anyMatch(l -> l.contains(gen))) return lines;
				}
			}
		}
		return null;
	}

	/** The macro's operands, KEY=value. */
	static Map<String, String> operands(String line) {
		Map<String, String> ops = new LinkedHashMap<>();
		Matcher m = OPERAND.matcher(line);
		while (m.find()) ops.put(m.group(1).toUpperCase(Locale.ENGLISH), m.group(2).replaceAll("[()]", ""));
		return ops;
	}

	static String macro(String line) {
		String[] words = line.trim().split("\\s+");
		if (line.startsWith("*") || words.length < 2) return words.length == 1 ? words[0] : "";
		return Character.isWhitespace(line.charAt(0)) ? words[0] : words[1];
	}

	List<Pcb> pcbs(String psb) throws IOException {
		List<String> src = source(psb, "PSBGEN");
		if (src == null) return null;
		List<Pcb> pcbs = new ArrayList<>();
		for (String line : src) {
			if (!macro(line).equals("PCB")) continue;
			Map<String, String> ops = operands(line);
			if (!"DB".equals(ops.get("TYPE"))) continue;
			String name = ops.containsKey("PCBNAME") ? ops.get("PCBNAME") : Character.isWhitespace(line.charAt(0)) ? ops.get("DBDNAME") : line.trim().split("\\s+")[0];
			pcbs.add(new Pcb(name, ops.get("DBDNAME")));
		}
		return pcbs;
	}

	Dbd dbd(String name) throws IOException {
		List<String> src = source(name, "DBDGEN");
		if (src == null) return null;
		Dbd dbd = new Dbd(name);
		String seg = null;
		for (String line : src) {
			Map<String, String> ops = operands(line);
			switch (macro(line)) {
				case "SEGM":
					seg = ops.get("NAME");
					dbd.parent.put(seg, ops.getOrDefault("PARENT", "0").split(",")[0]);
					dbd.fields.put(seg, new LinkedHashMap<>());
					break;
				case "FIELD":
					if (seg != null) dbd.fields.get(seg).put(ops.get("NAME").split(",")[0],
							new int[] {Integer.parseInt(ops.getOrDefault("START", "1")) - 1, Integer.parseInt(ops.getOrDefault("BYTES", "1"))});
					break;
				default:
			}
		}
		return dbd;
	}

	/** The name of the database's first segment, or null when it is empty. */
	String first(String dbd) throws IOException {
		List<String> lines = segments(dbd);
		return lines.isEmpty() ? null : segName(lines.get(0));
	}

	/** The database's segment lines in hierarchical sequence. */
	private List<String> segments(String dbd) throws IOException {
		return Files.exists(data(dbd)) ? new ArrayList<>(Files.readAllLines(data(dbd))) : new ArrayList<>();
	}

	private Path data(String dbd) {
		return host.data.dir.resolve(".ims").resolve(dbd);
	}

	static String segName(String line) {
		return (line.length() < 8 ? line : line.substring(0, 8)).trim();
	}

	static String segData(String line) {
		return line.length() < 8 ? "" : line.substring(8);
	}

	/** An SSA: segment name and an optional FIELD op value qualification. */
	record Ssa(String seg, String field, String op, String value) {
		static final Pattern FORM = Pattern.compile("^\\s*(\\w+)\\s*(?:\\(\\s*(\\w+)\\s*(>=|<=|!=|=|>|<|EQ|GE|LE|GT|LT|NE)\\s*(.*?)\\s*\\))?\\s*$");

		static Ssa parse(String text) {
			Matcher m = FORM.matcher(text);
			if (!m.find()) throw new IllegalArgumentException("AJ INVALID SSA " + text);
			return new Ssa(m.group(1).toUpperCase(Locale.ENGLISH), m.group(2), m.group(3), m.group(4));
		}

		boolean holds(Dbd dbd, String line) {
			if (!segName(line).equals(seg)) return false;
			if (field == null) return true;
			int[] f = dbd.fields.getOrDefault(seg, Map.of()).get(field.toUpperCase(Locale.ENGLISH));
			if (f == null) return false;
			String data = segData(line);
			String v = data.length() < f[0] ? "" : data.substring(f[0], Math.min(data.length(), f[0] + f[1])).trim();
			int c = v.matches("-?\\d+") && value.matches("-?\\d+") ? Long.compare(Long.parseLong(v), Long.parseLong(value)) : v.compareTo(value);
			switch (op) {
				case "=": case "EQ": return c == 0;
				case ">": case "GT": return c > 0;
				case "<": case "LT": return c < 0;
				case ">=": case "GE": return c >= 0;
				case "<=": case "LE": return c <= 0;
				default: return c != 0;
			}
		}
	}

	/** Whether the segment at i matches the SSA path: the last SSA on it, the others on its ancestors. */
	static boolean matches(Dbd dbd, List<String> lines, int i, List<Ssa> ssas) {
		if (ssas.isEmpty()) return true;
		if (!ssas.get(ssas.size() - 1).holds(dbd, lines.get(i))) return false;
		int level = dbd.level(segName(lines.get(i)));
		for (int s = ssas.size() - 2, j = i; s >= 0; s--) {
			while (j >= 0 && (dbd.level(segName(lines.get(j))) >= level || !segName(lines.get(j)).equals(ssas.get(s).seg()))) {
				if (dbd.level(segName(lines.get(j))) < level) level = dbd.level(segName(lines.get(j)));
				j--;
			}
			if (j < 0 || !ssas.get(s).holds(dbd, lines.get(j))) return false;
			level = dbd.level(segName(lines.get(j)));
		}
		return true;
	}

	public String api(String json, HostStub.Session session) throws Exception {
		JsonNode req = Vsam.JSON.readTree(json);
		String cmd = Vsam.text(req, "cmd") == null ? "" : Vsam.text(req, "cmd").toLowerCase(Locale.ENGLISH);
		ObjectNode resp = Vsam.JSON.createObjectNode().put("cmd", cmd);
		switch (cmd) {
			case "apsb": {
				String name = String.valueOf(Vsam.text(req, "psb")).toUpperCase(Locale.ENGLISH);
				List<Pcb> pcbs = pcbs(name);
				if (pcbs == null) return Vsam.error("imsresp", resp, "PSB " + name + " NOT FOUND", 8);
				int fh = handles.incrementAndGet();
				session.handles.put(fh, new Psb(name, pcbs));
				resp.put("fh", fh).put("psb", name);
				return Vsam.reply("imsresp", resp, 0);
			}
			// COMMIT does nothing here, since each ISRT, REPL and DLET is written to the file at
			// once; in IMS, updates become permanent only at a sync point.
			case "commit":
				return Vsam.reply("imsresp", resp, 0);
			case "term": case "tall":
				session.handles.values().removeIf(h -> h instanceof Psb);
				return Vsam.reply("imsresp", resp, 0);
			default:
		}
		JsonNode fhNode = req.get("fh");
		if (fhNode == null || !(session.handles.get(fhNode.asInt()) instanceof Psb psb))
			return Vsam.error("imsresp", resp, "PSB HANDLE " + (fhNode == null ? "null" : fhNode.asText()) + " IS NOT ALLOCATED", 8);
		resp.put("fh", fhNode.asInt());
		if (cmd.equals("dpsb")) {
			session.handles.remove(fhNode.asInt());
			return Vsam.reply("imsresp", resp, 0);
		}
		String pcbName = String.valueOf(Vsam.text(req, "pcb")).toUpperCase(Locale.ENGLISH);
		Pcb pcb = psb.pcbs.stream().filter(p -> p.name().equals(pcbName) || p.dbd().equals(pcbName)).findFirst().orElse(null);
		if (pcb == null) return Vsam.error("imsresp", resp, "PCB " + pcbName + " NOT FOUND IN PSB " + psb.name, 8);
		resp.put("pcb", pcb.name());
		Dbd dbd = dbd(pcb.dbd());
		if (dbd == null) return Vsam.error("imsresp", resp, "DBD " + pcb.dbd() + " NOT FOUND", 8);
		List<Ssa> ssas = new ArrayList<>();
		for (int i = 1; i <= 15; i++) if (Vsam.text(req, "ssa" + i) != null) ssas.add(Ssa.parse(Vsam.text(req, "ssa" + i)));
		List<String> lines = segments(dbd.name);
		String record = Vsam.text(req, "record");
		Integer held = psb.held.get(pcb.name());
		switch (cmd) {
			case "gu": case "ghu": case "gn": case "ghn": case "gnp": case "ghnp":
				return get(req, resp, cmd, psb, pcb, dbd, lines, ssas);
			case "isrt": {
				if (record == null || ssas.isEmpty()) return Vsam.error("imsresp", resp, "AJ ISRT NEEDS A RECORD AND AN SSA", 8);
				Ssa target = ssas.get(ssas.size() - 1);
				if (!dbd.parent.containsKey(target.seg())) return Vsam.error("imsresp", resp, "AJ SEGMENT " + target.seg() + " NOT IN DBD", 8);
				int at = lines.size();
				if (ssas.size() > 1) {
					List<Ssa> parentPath = ssas.subList(0, ssas.size() - 1);
					int p = 0;
					while (p < lines.size() && !matches(dbd, lines, p, parentPath)) p++;
					if (p == lines.size()) return Vsam.error("imsresp", resp, "GE PARENT NOT FOUND", 4);
					int level = dbd.level(segName(lines.get(p)));
					at = p + 1;
					while (at < lines.size() && dbd.level(segName(lines.get(at))) > level) at++;
				}
				// The new segment goes after the parent's last dependent, or at the end of the
				// database, with no check of its key; IMS places it by its sequence field and
				// answers II on a duplicate.
				lines.add(at, String.format("%-8s%s", target.seg(), record));
				break;
			}
			case "repl": case "dlet": {
				if (held == null || held >= lines.size()) return Vsam.error("imsresp", resp, "DJ NO PRECEDING GET HOLD CALL", 8);
				if (cmd.equals("repl")) {
					lines.set(held, String.format("%-8s%s", segName(lines.get(held)), record == null ? "" : record));
				} else {
					int level = dbd.level(segName(lines.get(held)));
					lines.remove((int) held);
					while (held < lines.size() && dbd.level(segName(lines.get(held))) > level) lines.remove((int) held);
					psb.next.put(pcb.name(), held);
				}
				psb.held.remove(pcb.name());
				break;
			}
			default:
				return Vsam.error("imsresp", resp, "AD UNKNOWN IMS CALL " + cmd, 8);
		}
		Files.createDirectories(data(dbd.name).getParent());
		Files.write(data(dbd.name), lines);
		host.log("IMS " + cmd.toUpperCase(Locale.ENGLISH) + " " + pcb.name());
		return Vsam.reply("imsresp", resp, 0);
	}

	private String get(JsonNode req, ObjectNode resp, String cmd, Psb psb, Pcb pcb, Dbd dbd, List<String> lines, List<Ssa> ssas)
			throws IOException {
		boolean unique = cmd.endsWith("u");
		int from = unique ? 0 : psb.next.getOrDefault(pcb.name(), 0);
		int parentLevel = 0;
		Integer parent = psb.parent.get(pcb.name());
		if (cmd.endsWith("np") && parent != null && parent < lines.size()) parentLevel = dbd.level(segName(lines.get(parent)));
		int count = unique ? 1 : Math.max(1, req.path("count").asInt(1));
		Copybook cb = Vsam.text(req, "copyb") == null ? null : Copybook.find(host, Vsam.text(req, "copyb"));
		ArrayNode data = resp.putArray("data");
		int i = from;
		while (i < lines.size() && data.size() < count) {
			if (parentLevel > 0 && dbd.level(segName(lines.get(i))) <= parentLevel) break;
			if (matches(dbd, lines, i, ssas)) {
				String seg = segData(lines.get(i));
				if (cb != null) data.add(Vsam.JSON.valueToTree(cb.split(seg, !"NO".equalsIgnoreCase(Vsam.text(req, "datatype")))));
				else data.add(seg);
				// held is set by every get, including GU, GN and GNP, so REPL and DLET also follow
				// a get without hold; IMS answers DJ unless the call before was a get hold.
				psb.held.put(pcb.name(), i);
				if (!cmd.endsWith("np")) psb.parent.put(pcb.name(), i);
			}
			i++;
		}
		psb.next.put(pcb.name(), i);
		if (data.isEmpty()) {
			resp.putArray("message").add(i >= lines.size() ? "GB END OF DATABASE" : "GE SEGMENT NOT FOUND");
			return Vsam.reply("imsresp", resp, 4);
		}
		resp.putArray("message").add("Fetched " + data.size() + " record(s).");
		return Vsam.reply("imsresp", resp, 0);
	}
}
