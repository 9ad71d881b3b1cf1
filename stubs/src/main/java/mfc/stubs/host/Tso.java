package mfc.stubs.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the z/OS host stand-in: the TSO commands it knows, run against its data sets.
 */
public class Tso {

	/** Output lines and return code of a command. */
	public record Result(List<String> lines, int rc) {
		static Result of(int rc, String... lines) {
			return new Result(new ArrayList<>(Arrays.asList(lines)), rc);
		}
	}

	private final HostStub host;

	public Tso(HostStub host) {
		this.host = host;
	}

	/** The value of KEY(value) in a command, nested parentheses kept, or null. */
	static String operand(String cmd, String... keys) {
		for (String key : keys) {
			Matcher m = Pattern.compile("(?i)(?:^|\\s)" + key + "\\(").matcher(cmd);
			if (!m.find()) continue;
			int depth = 1;
			for (int i = m.end(); i < cmd.length(); i++) {
				if (cmd.charAt(i) == '(') depth++;
				else if (cmd.charAt(i) == ')' && --depth == 0) return cmd.substring(m.end(), i);
			}
		}
		return null;
	}

	static boolean has(String cmd, String word) {
		return Pattern.compile("(?i)(?:^|\\s)" + word + "(?:\\s|$)").matcher(cmd).find();
	}

	public Result run(String cmd, String user) throws IOException {
		String verb = cmd.trim().split("\\s+")[0].toUpperCase(Locale.ENGLISH);
		String rest = cmd.trim().substring(verb.length()).trim();
		switch (verb) {
			case "LISTCAT": case "LISTC":
				return operand(rest, "LEVEL", "LVL") != null ? listcatLevel(operand(rest, "LEVEL", "LVL"))
						: listcatEntries(Datasets.resolve(operand(rest, "ENTRIES", "ENT"), user));
			case "LISTDS":
				return listds(Datasets.resolve(rest.split("\\s+")[0], user));
			case "DELETE": case "DEL":
				return delete(Datasets.resolve(rest.split("\\s+")[0], user));
			case "ALLOCATE": case "ALLOC":
				return allocate(rest, user);
			case "FREE":
				return free(rest);
			case "SUBMIT": case "SUB":
				return host.jobs().submit(host.data.read(Datasets.resolve(rest.split("\\s+")[0], user)), user);
			case "EXEC": case "EX":
				return exec(rest, user);
			default:
				return Result.of(12, "IKJ56500I COMMAND " + verb + " NOT FOUND");
		}
	}

	private Result listcatLevel(String level) throws IOException {
		Result r = Result.of(0);
		for (String name : host.data.level(level)) {
			String[] vsam = host.data.vsam(name);
			if (vsam == null) {
				r.lines().add("NONVSAM -- " + name);
				continue;
			}
			r.lines().add("CLUSTER -- " + name);
			r.lines().add("DATA -- " + name + ".DATA");
			if (vsam[0].equals("KSDS")) r.lines().add("INDEX -- " + name + ".INDEX");
		}
		if (r.lines().isEmpty()) return Result.of(4, "IDC3012I ENTRY " + level.toUpperCase(Locale.ENGLISH) + " NOT FOUND");
		return r;
	}

	private Result listcatEntries(String dsn) throws IOException {
		String[] vsam = host.data.vsam(dsn);
		if (vsam == null)
			return Result.of(4, host.data.exists(dsn) ? "IDC3014I ENTRY (A) " + dsn + " NOT A REQUESTED TYPE"
					: "IDC3012I ENTRY " + dsn + " NOT FOUND");
		boolean ksds = vsam[0].equals("KSDS");
		int records = host.data.read(dsn).size();
		Result r = Result.of(0, "CLUSTER ------- " + dsn, "     ASSOCIATIONS",
				"       DATA--" + dsn + ".DATA");
		if (ksds) r.lines().add("       INDEX--" + dsn + ".INDEX");
		// CISIZE is fixed at 4096 and AVGLRECL repeats MAXLRECL, both from the catalog entry's
		// single length, where LISTCAT shows the values the cluster was defined with.
		r.lines().addAll(List.of("DATA ------- " + dsn + ".DATA", "     ASSOCIATIONS", "       CLUSTER--" + dsn,
				"     " + (ksds ? "INDEXED" : "NONINDEXED") + "  KEYLEN--" + vsam[2] + "  AVGLRECL--" + vsam[3]
						+ "  MAXLRECL--" + vsam[3] + "  RKP--" + vsam[1] + "  CISIZE--4096",
				"     REC-TOTAL--" + records));
		if (ksds) r.lines().addAll(List.of("INDEX ------- " + dsn + ".INDEX", "     ASSOCIATIONS", "       CLUSTER--" + dsn));
		return r;
	}

	private Result listds(String dsn) throws IOException {
		if (host.data.vsam(dsn) != null) return Result.of(4, dsn, "VSAM DATA SETS ARE NOT SUPPORTED");
		if (!host.data.exists(dsn)) return Result.of(12, "IKJ58503I DATA SET '" + dsn + "' NOT IN CATALOG");
		boolean pds = host.data.isPds(dsn);
		int lrecl = 80;
		if (!pds) for (String rec : host.data.read(dsn)) lrecl = Math.max(lrecl, rec.length());
		// RECFM is always FB, LRECL is the longest record but at least 80, and BLKSIZE is forty
		// times that, e.g. 100-byte records give 100 and 4000, on volume STUB01; LISTDS on z/OS
		// reports the allocated attributes instead.
		Result r = Result.of(0, dsn, "--RECFM-LRECL-BLKSIZE-DSORG", "  FB    " + lrecl + "    " + (lrecl * 40) + "   " + (pds ? "PO" : "PS"),
				"--VOLUMES--", "  STUB01");
		if (pds) {
			r.lines().add("--MEMBERS--");
			for (String m : host.data.members(dsn)) r.lines().add("  " + m);
		}
		return r;
	}

	private Result delete(String dsn) throws IOException {
		if (!host.data.exists(dsn)) return Result.of(8, "IDC3012I ENTRY " + dsn + " NOT FOUND");
		host.data.delete(dsn);
		return Result.of(0, "IDC0550I ENTRY (A) " + dsn + " DELETED");
	}

	private Result allocate(String cmd, String user) throws IOException {
		String dd = operand(cmd, "FILE", "FI", "F", "DDNAME", "DD");
		String dsnList = operand(cmd, "DATASET", "DSNAME", "DA", "DSN");
		List<String> dsns = new ArrayList<>();
		if (dsnList != null) for (String d : dsnList.split(",")) dsns.add(Datasets.resolve(d, user));
		if (has(cmd, "NEW")) {
			String like = operand(cmd, "LIKE");
			String likeDsn = like == null ? null : Datasets.resolve(like, user);
			// NEW without a data set name stops here with RC 0 and records no ddname, where TSO
			// would allocate a temporary data set to the file.
			if (dsns.isEmpty()) return Result.of(0);
			if (host.data.exists(dsns.get(0)))
				return Result.of(12, "IKJ56893I DATA SET " + dsns.get(0) + " NOT ALLOCATED, DATA SET ALREADY EXISTS");
			if (likeDsn != null && !host.data.exists(likeDsn))
				return Result.of(12, "IKJ56228I DATA SET " + likeDsn + " NOT IN CATALOG OR CATALOG CAN NOT BE ACCESSED");
			if (likeDsn != null) host.data.createLike(dsns.get(0), likeDsn);
			else host.data.write(dsns.get(0), List.of());
		} else {
			for (String d : dsns)
				if (!host.data.exists(d))
					return Result.of(12, "IKJ56228I DATA SET " + d + " NOT IN CATALOG OR CATALOG CAN NOT BE ACCESSED");
		}
		if (dd != null) host.allocations.put(dd.toUpperCase(Locale.ENGLISH), dsns);
		return Result.of(0);
	}

	private Result free(String cmd) {
		String dds = operand(cmd, "FILE", "FI", "F", "DDNAME", "DD");
		if (dds != null) for (String dd : dds.split(",")) host.allocations.remove(dd.trim().toUpperCase(Locale.ENGLISH));
		return Result.of(0);
	}

	/** EXEC 'lib(member)' 'arguments': the REXX member run by Regina REXX. */
	private Result exec(String cmd, String user) throws IOException {
		String[] parts = cmd.split("\\s+", 2);
		String dsn = Datasets.resolve(parts[0], user);
		if (!host.data.exists(dsn) || host.data.isPds(dsn))
			return Result.of(12, "IKJ56228I DATA SET " + dsn + " NOT IN CATALOG OR CATALOG CAN NOT BE ACCESSED");
		String args = parts.length > 1 ? parts[1].replaceAll("(?i)\\s+EXEC$", "").trim() : "";
		if (args.startsWith("'") && args.endsWith("'") && args.length() > 1) args = args.substring(1, args.length() - 1);
		return Rexx.run(String.join("\n", host.data.read(dsn)), args);
	}
}
