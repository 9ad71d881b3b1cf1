/*
 * Keeps every job in memory for this object's lifetime, numbering them JOB00001 upwards from its
 * own counter. Each job is born with status OUTPUT, without passing through the input and
 * execution queues a job goes through on JES.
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the z/OS host stand-in: submitted JCL jobs, each given a JOBnnnnn id, run at once and
 * kept with its JCL and output for SDSF. It runs the programs the service submits: DFSRRC00 with
 * DFSDDLT0 (LISTALL, and a GN call after a status statement) into PRINTDD, and DFHCSDUP's LIST
 * into SYSPRINT from the CSD file .csd of the data folder (lines GROUP|LIST|definition). Any
 * other program ends with CC 0000.
 */
public class Jobs {

	/** A submitted job. */
	public static class Job {
		public final String name, id, owner;
		public final List<String> jcl;
		/** Output data sets: ddname to records. */
		public final Map<String, List<String>> output = new LinkedHashMap<>();
		public String status = "OUTPUT", retcode = "CC 0000";

		Job(String name, String id, String owner, List<String> jcl) {
			this.name = name;
			this.id = id;
			this.owner = owner;
			this.jcl = jcl;
		}
	}

	/** A job step: program, PARM, DD statements (name to DSN or SYSOUT) and in-stream SYSIN. */
	record Step(String name, String pgm, String parm, Map<String, String> dds, List<String> sysin) {
	}

	private final HostStub host;
	private final AtomicInteger counter = new AtomicInteger();
	public final Map<String, Job> jobs = new ConcurrentHashMap<>();

	public Jobs(HostStub host) {
		this.host = host;
	}

	public Tso.Result submit(List<String> jcl, String user) {
		if (jcl.isEmpty() || !jcl.get(0).matches("//\\S+\\s+JOB\\b.*"))
			return Tso.Result.of(8, "IKJ56270I JOB REJECTED - JOBNAME MUST START WITH A LETTER, JOB CARD MISSING");
		String name = jcl.get(0).substring(2).split("\\s+")[0].toUpperCase(Locale.ENGLISH);
		Job job = new Job(name, String.format("JOB%05d", counter.incrementAndGet()), user.toUpperCase(Locale.ENGLISH), new ArrayList<>(jcl));
		jobs.put(job.id, job);
		host.log("SUBMIT " + name + "(" + job.id + ") BY " + job.owner);
		run(job);
		return Tso.Result.of(0, "Job " + name + "(" + job.id + ") submitted.");
	}

	/** The steps of the JCL, continuation lines joined. */
	static List<Step> steps(List<String> jcl) {
		List<String> stmts = new ArrayList<>();
		List<List<String>> inline = new ArrayList<>();
		boolean instream = false;
		for (String raw : jcl) {
			String line = raw.stripTrailing();
			if (instream) {
				if (line.startsWith("/*") || line.startsWith("//")) instream = false;
				else {
					inline.get(inline.size() - 1).add(line);
					continue;
				}
			}
			if (!line.startsWith("//") || line.startsWith("//*")) continue;
			if (line.matches("//\\s+\\S.*") && !stmts.isEmpty() && !line.matches("//\\s+DD\\b.*")) {
				int last = stmts.size() - 1;
				stmts.set(last, stmts.get(last) + line.substring(2).trim());
			} else {
				stmts.add(line);
				inline.add(new ArrayList<>());
			}
			if (line.matches("//\\S*\\s+DD\\s+\\*.*")) instream = true;
		}
		List<Step> steps = new ArrayList<>();
		String lastDd = null;
		for (int i = 0; i < stmts.size(); i++) {
			String s = stmts.get(i);
			Matcher exec = Pattern.compile("^//(\\S*)\\s+EXEC\\s+PGM=([^,\\s]+)(?:.*PARM='([^']*)')?").matcher(s);
			Matcher dd = Pattern.compile("^//(\\S*)\\s+DD\\s+(.*)").matcher(s);
			if (exec.find()) {
				steps.add(new Step(exec.group(1), exec.group(2).toUpperCase(Locale.ENGLISH), exec.group(3) == null ? "" : exec.group(3),
						new LinkedHashMap<>(), new ArrayList<>()));
			} else if (dd.find() && !steps.isEmpty()) {
				Step step = steps.get(steps.size() - 1);
				String ddname = dd.group(1).isEmpty() ? lastDd : dd.group(1).toUpperCase(Locale.ENGLISH);
				lastDd = ddname;
				Matcher dsn = Pattern.compile("DSN=([^,\\s]+)").matcher(dd.group(2));
				if (dsn.find()) step.dds().putIfAbsent(ddname, dsn.group(1));
				else step.dds().putIfAbsent(ddname, dd.group(2).trim());
				if (ddname.equals("SYSIN")) step.sysin().addAll(inline.get(i));
			}
		}
		return steps;
	}

	private void run(Job job) {
		List<String> msglog = new ArrayList<>();
		job.output.put("JESMSGLG", msglog);
		job.output.put("JESJCL", job.jcl);
		for (Step step : steps(job.jcl)) {
			List<String> out = new ArrayList<>();
			String outDd = "SYSPRINT";
			int cc = 0;
			try {
				if (step.pgm().equals("DFSRRC00") && step.parm().startsWith("DLI,DFSDDLT0,")) {
					outDd = "PRINTDD";
					cc = dfsddlt0(step.parm().split(",")[2].trim(), step.sysin(), out);
				} else if (step.pgm().equals("DFHCSDUP")) {
					cc = dfhcsdup(step.sysin(), out);
				}
			} catch (IOException e) {
				out.add(e.toString());
				cc = 12;
			}
			String dsn = step.dds().get(outDd);
			// DISP is never looked at, so a DISP=MOD data set gets its records replaced by this
			// step's output here instead of extended as on z/OS.
			if (dsn != null && !dsn.startsWith("SYSOUT") && !dsn.startsWith("&&")) {
				try {
					host.data.write(dsn.toUpperCase(Locale.ENGLISH), out);
				} catch (IOException e) {
					msglog.add(e.toString());
				}
			} else if (!out.isEmpty()) job.output.put(outDd, out);
			msglog.add(String.format("%s %s STEP %s PGM %s ENDED - COND CODE %04d", job.name, job.id, step.name(), step.pgm(), cc));
			// The job's retcode follows the last step that ended above zero, so steps ending CC
			// 0012 then CC 0004 report CC 0004, whereas JES reports the highest step code, CC
			// 0012.
			if (cc > 0) job.retcode = String.format("CC %04d", cc);
			host.log(job.name + " " + job.id + " " + step.pgm() + " CC " + cc);
		}
	}

	/** DFSDDLT0: LISTALL lists the PSB's DB PCBs; a status statement selecting 2<dbd>, then a GN call. */
	private int dfsddlt0(String psb, List<String> sysin, List<String> out) throws IOException {
		List<Ims.Pcb> pcbs = host.ims().pcbs(psb);
		if (pcbs == null) {
			out.add("PSB " + psb + " NOT FOUND");
			return 12;
		}
		Ims.Pcb selected = null;
		for (String line : sysin) {
			if (line.contains("LISTALL")) {
				int offset = 0;
				for (Ims.Pcb pcb : pcbs) {
					out.add("DBD   NAME =" + pcb.dbd() + "DBPCB OFFSET =" + String.format("%04d", offset));
					offset += 36;
				}
			} else if (line.startsWith("S")) {
				String sel = line.length() > 14 ? line.substring(14).trim() : "";
				String dbd = sel.startsWith("2") ? sel.substring(1) : sel;
				selected = pcbs.stream().filter(p -> p.dbd().equalsIgnoreCase(dbd) || p.name().equalsIgnoreCase(dbd)).findFirst().orElse(null);
				if (selected != null) out.add("PCB SELECTED =" + selected.name() + " DBD SELECTED =" + selected.dbd());
			} else if (line.startsWith("L") && line.contains("GN")) {
				String first = selected == null ? null : host.ims().first(selected.dbd());
				out.add("CALL GN     RET CODE=" + (first == null ? "GB" : "  ") + (first == null ? "" : " SEGMENT " + first));
			}
		}
		return 0;
	}

	/** DFHCSDUP LIST GROUP(g) or LIST LIST(l): the definitions from the CSD file. */
	private int dfhcsdup(List<String> sysin, List<String> out) throws IOException {
		Path csd = host.data.dir.resolve(".csd");
		List<String> defs = Files.exists(csd) ? Files.readAllLines(csd) : List.of();
		int cc = 0;
		for (String cmd : sysin) {
			Matcher m = Pattern.compile("LIST\\s+(GROUP|LIST)\\((\\S+?)\\)", Pattern.CASE_INSENSITIVE).matcher(cmd);
			if (!m.find()) continue;
			boolean group = m.group(1).equalsIgnoreCase("GROUP");
			String name = m.group(2).toUpperCase(Locale.ENGLISH);
			out.add(" " + cmd.trim());
			int n = 0;
			for (String def : defs) {
				String[] f = def.split("\\|", 3);
				if (def.startsWith("#") || f.length < 3 || !(group ? f[0] : f[1]).equals(name)) continue;
				out.add("  GROUP(" + f[0] + ") " + f[2]);
				n++;
			}
			if (n == 0) {
				out.add(" DFH5120 E " + (group ? "GROUP " : "LIST ") + name + " NOT FOUND");
				cc = 8;
			} else out.add(" DFH5101 I " + n + " DEFINITIONS LISTED");
		}
		return cc;
	}
}
