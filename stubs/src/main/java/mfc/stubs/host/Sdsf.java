package mfc.stubs.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Part of the z/OS host stand-in: SDSF (NODEISFCMD) over its jobs. CMD ST lists them, ACT acts on
 * the listed rows (P purges, C cancels), JDS lists their data sets and LOG shows what the
 * stand-in ran. Parameters PREFIX, OWNER and JOBID (KEY value) choose the rows.
 */
public class Sdsf {

	private final HostStub host;

	public Sdsf(HostStub host) {
		this.host = host;
	}

	/** The reply body for a NODEISFCMD request. */
	public String run(String rest) {
		String[] lines = rest.split("\n");
		String kind = lines[0].trim();
		if (kind.equals("LOG")) return HostStub.lines(host.syslog, "NODEISFCMD LOG 0");
		String cmd = lines.length > 1 ? lines[1].trim().toUpperCase(Locale.ENGLISH) : "";
		List<Jobs.Job> rows = new ArrayList<>();
		for (Jobs.Job job : host.jobs().jobs.values())
			if (selected(job, lines)) rows.add(job);
		rows.sort((a, b) -> a.id.compareTo(b.id));
		String verb = cmd.split("\\s+")[0];
		if (!verb.equals("ST")) return "<ZZMSG>COMMAND " + verb + " NOT SUPPORTED\nNODEISFCMD " + kind + " " + verb + " 8";
		List<String> out = new ArrayList<>();
		switch (kind) {
			case "CMD":
				out.add("<ZZTITLES>'JOBNAME' 'JOBID' 'OWNER' 'STATUS' 'RETCODE'");
				for (Jobs.Job job : rows)
					out.add("<ZZCOLS>" + job.name + "<ZZCOLS>" + job.id + "<ZZCOLS>" + job.owner + "<ZZCOLS>" + job.status + "<ZZCOLS>" + job.retcode);
				break;
			case "JDS":
				out.add("<ZZTITLES>'JOBNAME' 'JOBID' 'DDNAME' 'RECCNT'");
				for (Jobs.Job job : rows)
					job.output.forEach((dd, recs) -> out.add("<ZZCOLS>" + job.name + "<ZZCOLS>" + job.id + "<ZZCOLS>" + dd + "<ZZCOLS>" + recs.size()));
				break;
			case "ACT": {
				String action = cmd.replaceFirst(".*\\sNP\\s+", "").trim();
				for (Jobs.Job job : rows) {
					if (action.equals("P")) {
						host.jobs().jobs.remove(job.id);
						out.add("<ZZMSG>" + job.name + "(" + job.id + ") PURGED");
					} else if (action.equals("C")) {
						job.status = "CANCELLED";
						out.add("<ZZMSG>" + job.name + "(" + job.id + ") CANCELLED");
					} else {
						return "<ZZMSG>ACTION " + action + " NOT SUPPORTED\nNODEISFCMD ACT ST 8";
					}
					host.log("SDSF " + action + " " + job.name + "(" + job.id + ")");
				}
				if (rows.isEmpty()) out.add("<ZZMSG>NO ROWS SELECTED");
				break;
			}
			default:
				return "<ZZMSG>" + kind + " NOT SUPPORTED\nNODEISFCMD " + kind + " 8";
		}
		return HostStub.lines(out, "NODEISFCMD " + kind + " ST 0");
	}

	/** Whether the job passes the PREFIX, OWNER and JOBID parameters. */
	private static boolean selected(Jobs.Job job, String[] lines) {
		for (int i = 2; i < lines.length; i++) {
			String[] kv = lines[i].trim().split("[\\s=]+", 2);
			if (kv.length < 2) continue;
			String value = kv[1].trim().toUpperCase(Locale.ENGLISH);
			String pattern = value.replace("*", ".*").replace("%", ".");
			switch (kv[0].toUpperCase(Locale.ENGLISH)) {
				case "PREFIX": if (!job.name.matches(pattern)) return false; break;
				case "OWNER": if (!job.owner.matches(pattern)) return false; break;
				case "JOBID": if (!job.id.equals(value)) return false; break;
				default:
			}
		}
		return true;
	}
}
