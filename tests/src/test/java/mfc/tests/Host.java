/*
 * Builds, at most once per test JVM, a HostStub over a temporary copy of the folder named by the
 * sample.dir property. Alongside it goes one Service whose stored config points at the stub's
 * agent and FTP ports. get hands every caller the same instance, so all HostCase subclasses share
 * the stub's data and the service's config.
 */
package mfc.tests;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import mfc.stubs.host.HostStub;

/**
 * The z/OS host stand-in on a copy of stubs/sample, and one service configured for it, shared by
 * the host-mode tests of this run.
 */
public class Host {

	/**
	 * Created lazily by get; nothing in this class stops it.
	 */
	private static Host instance;

	public final HostStub stub;
	public final Service service;
	public final String config;
	public final Path data;

	private Host() throws Exception {
		// Tests write into this copy, so the sample folder itself stays unchanged.
		data = Files.createTempDirectory("zos");
		Path sample = Paths.get(System.getProperty("sample.dir"));
		try (Stream<Path> files = Files.walk(sample)) {
			// walk visits a directory before its contents, so each directory is copied before its
			// files; the root is skipped because data already exists.
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.equals(sample)) Files.copy(p, data.resolve(sample.relativize(p).toString()));
		}
		stub = new HostStub(data, "IBMUSER", "SECRET", "DB2A");
		stub.start(0, 0);
		service = new Service();
		config = "{\"ondemand_host\":\"127.0.0.1\",\"ondemand_port\":\"" + stub.agentPort() + "\",\"ondemand_ftpport\":\""
				+ stub.ftpPort() + "\",\"tsouser\":\"IBMUSER\",\"tsopass\":\"SECRET\",\"db2ssid\":\"DB2A\",\"imsid\":\"IMS1\",\"imspsb\":\"CUSTPSB\","
				+ "\"imspsblib\":\"IBMUSER.IMS.PSBLIB\",\"imsdbdlib\":\"IBMUSER.IMS.DBDLIB\",\"imsloadlib\":\"IBMUSER.IMS.LOADLIB\","
				+ "\"copybooklibs\":[\"IBMUSER.COPYLIB\"]}";
		// Stored once through /file/config/; every job path of the service uses it.
		service.post("/file/config/", config);
	}

	public static synchronized Host get() throws Exception {
		if (instance == null) instance = new Host();
		return instance;
	}

	public String post(String path, String json) throws IOException {
		return service.post(path, json);
	}
}
