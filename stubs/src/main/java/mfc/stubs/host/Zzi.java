/*
 * Picks a branch by which variables the source assigns, tested in a fixed order (hvtinsql,
 * hvtdeldsns, hvtindsn, then the SUBMIT call). A script matching one of these has none of its
 * other statements executed, unlike a real host, which would run the whole REXX.
 */
package mfc.stubs.host;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the z/OS host stand-in: ZZICMD, REXX sources sent by the service (statements joined by
 * ';'). The service's own scripts are recognised by their variables and done here: the DB2
 * unloads (HVTUNLD1, HVTUNLDN), the LOB clean-up (HVTCLN1), the VSAM unload (HVTVSLD1) and the
 * JCL submit. Any other REXX runs in Regina REXX; its zzoutdata. stem is the reply.
 */
public class Zzi {

	private final HostStub host;

	public Zzi(HostStub host) {
		this.host = host;
	}

	/** The value of a REXX string expression ('..' or ".." parts, doubled quotes, joined by ||) from pos, to ';'. */
	static String eval(String src, int pos) {
		StringBuilder out = new StringBuilder();
		int i = pos;
		while (i < src.length()) {
			char c = src.charAt(i);
			if (c == '\'' || c == '"') {
				for (i++; i < src.length(); i++) {
					if (src.charAt(i) == c) {
						if (i + 1 < src.length() && src.charAt(i + 1) == c) {
							out.append(c);
							i++;
						} else break;
					} else out.append(src.charAt(i));
				}
				i++;
			} else if (c == ';') {
				break;
			} else if (src.startsWith("||", i) || Character.isWhitespace(c)) {
				i += Character.isWhitespace(c) ? 1 : 2;
			} else {
				int start = i;
				while (i < src.length() && !Character.isWhitespace(src.charAt(i)) && src.charAt(i) != ';' && src.charAt(i) != '|') i++;
				out.append(src, start, i);
			}
		}
		return out.toString();
	}

	/** The value assigned to a variable in the source, or null. */
	static String var(String src, String name) {
		Matcher m = Pattern.compile("(?:^|;)\\s*" + name + "\\s*=\\s*").matcher(src);
		return m.find() ? eval(src, m.end()) : null;
	}

	/** Splits on the character outside quotes. */
	static List<String> split(String text, char sep) {
		List<String> parts = new ArrayList<>();
		StringBuilder cur = new StringBuilder();
		char quote = 0;
		for (char c : text.toCharArray()) {
			if (quote == 0 && (c == '\'' || c == '"')) quote = c;
			else if (c == quote) quote = 0;
			if (c == sep && quote == 0) {
				parts.add(cur.toString());
				cur.setLength(0);
			} else cur.append(c);
		}
		parts.add(cur.toString());
		return parts;
	}

	public String run(String src, String user) throws Exception {
		long start = System.nanoTime();
		if (var(src, "hvtinsql") != null) return unload(src, user, start);
		if (var(src, "hvtdeldsns") != null) return cleanup(var(src, "hvtdeldsns"), user);
		if (var(src, "hvtindsn") != null) return vsamUnload(src, user);
		if (src.contains("SUBMIT(hvtzzddjcl)")) {
			List<String> jcl = new ArrayList<>();
			Matcher m = Pattern.compile("QUEUE\\s+(?=[\"'])").matcher(src);
			while (m.find()) jcl.add(eval(src, m.end()));
			while (!jcl.isEmpty() && jcl.get(jcl.size() - 1).isEmpty()) jcl.remove(jcl.size() - 1);
			Tso.Result r = host.jobs().submit(jcl, user);
			return HostStub.lines(r.lines(), "SUBMIT " + r.rc());
		}
		return rexx(src);
	}

	private String unload(String src, String user, long start) throws Exception {
		String outdsn = Datasets.resolve(var(src, "hvtoutdsn"), user);
		String ssid = var(src, "hvtdbssid");
		if (!host.ssid.equalsIgnoreCase(ssid))
			return "RC:8\nDSNT408I SQLCODE = -923, ERROR: CONNECTION NOT ESTABLISHED. DB2 SUBSYSTEM " + ssid + " IS NOT DEFINED\nEXEC 8";
		List<String> statements = new ArrayList<>();
		for (String s : split(var(src, "hvtinsql").replace('|', ' '), ';'))
			if (!s.isBlank()) statements.add(s.trim());
		List<String> outs = new ArrayList<>();
		String recs = var(src, "hvtoutrecs");
		if (recs == null) outs.add(outdsn);
		else for (int i = 0; i < Integer.parseInt(recs.trim()); i++) outs.add(String.format("%s.R%02d", outdsn, i));
		Matcher t = Pattern.compile("(?i)UNLOAD\\.M\\d+D\\d+\\.H(\\d+)M(\\d+)\\.S(\\d+)M(\\d+)").matcher(outdsn);
		String lobPrefix = user + ".LOB.T" + (t.find() ? t.group(1) + t.group(2) + t.group(3) + ".T" + t.group(4) : System.nanoTime());
		try {
			int rows = host.db2().unload(statements, outs, lobPrefix.toUpperCase());
			host.log("UNLOAD " + rows + " ROWS INTO " + outdsn);
			return String.format("UNLOAD COMPLETE. Unloaded %d rows. Elapsed time = %.6f seconds.microseconds\nEXEC 0", rows,
					(System.nanoTime() - start) / 1e9);
		} catch (SQLException e) {
			return "RC:8\n" + Db2.sqlcodeMessage(e) + "\nEXEC 8";
		}
	}

	private String cleanup(String list, String user) throws Exception {
		int count = 0, rc = 0;
		for (String name : list.split("\\|")) {
			if (name.isBlank()) continue;
			count++;
			String dsn = Datasets.resolve("'" + name.trim() + "'", user);
			if (host.data.exists(dsn)) host.data.delete(dsn);
			else rc = 8;
		}
		return "Delete " + count + " LOB files, highest RC: " + rc + "\nEXEC " + rc;
	}

	private String vsamUnload(String src, String user) throws Exception {
		String in = Datasets.resolve("'" + var(src, "hvtindsn") + "'", user);
		String out = Datasets.resolve(var(src, "hvtoutdsn"), user);
		if (host.data.vsam(in) == null)
			return "RC:12\nIDC3012I ENTRY " + in + " NOT FOUND\nEXEC 12";
		List<String> records = host.data.read(in);
		host.data.write(out, records);
		return "UNLOAD COMPLETE. Unloaded " + records.size() + " records.\nEXEC 0";
	}

	/** Any other REXX, run by Regina with its zzoutdata. stem said at the end. */
	private String rexx(String src) throws Exception {
		String program = "CALL zzimain\nIF DATATYPE(zzoutdata.0, 'W') THEN DO zzi_i = 1 TO zzoutdata.0\n  SAY zzoutdata.zzi_i\nEND\n"
				+ "EXIT RESULT\nzzimain:\n" + src + "\nRETURN 0\n";
		Tso.Result r = Rexx.run(program, "");
		List<String> out = r.lines();
		if (out.isEmpty() || !out.get(out.size() - 1).matches("(EXEC|SUBMIT) -?\\d+")) out.add("EXEC " + r.rc());
		String echo = out.remove(out.size() - 1);
		return HostStub.lines(out, echo);
	}
}
