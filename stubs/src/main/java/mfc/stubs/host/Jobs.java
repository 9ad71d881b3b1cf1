package mfc.stubs.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Part of the z/OS host stand-in: submitted JCL jobs, each given a JOBnnnnn id and kept with its
 * JCL.
 */
public class Jobs {

	/** A submitted job. */
	public static class Job {
		public final String name, id, owner;
		public final List<String> jcl;

		Job(String name, String id, String owner, List<String> jcl) {
			this.name = name;
			this.id = id;
			this.owner = owner;
			this.jcl = jcl;
		}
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
		return Tso.Result.of(0, "Job " + name + "(" + job.id + ") submitted.");
	}
}
