package mfc.tests;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The service's war deployed in Jetty on a free loopback port. Each instance has its own web
 * application class loader, so its agent and config are its own.
 */
public class Service {

	/**
	 * Ends in /api, so job paths such as /db2/read/ are appended to it.
	 */
	public final String base;
	public final String startLog;
	private final Server server;

	public Service() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext webapp = new WebAppContext();
		webapp.setContextPath("/");
		webapp.setWar(System.getProperty("war.file"));
		server.setHandler(webapp);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush, so output reaches the buffer before System.out is put back.
		System.setOut(new PrintStream(new TeeStream(out, log), true));
		try {
			server.start();
		} finally {
			// Restored even if start throws, so later output is not captured.
			System.setOut(out);
		}
		// Jetty can start while the web application fails; this turns that case into an exception
		// with its cause.
		if (!webapp.isAvailable()) throw new IllegalStateException("web application failed to start", webapp.getUnavailableException());
		startLog = log.toString(StandardCharsets.UTF_8);
		// The port is known only after start.
		base = "http://127.0.0.1:" + connector.getLocalPort() + "/api";
	}

	public void stop() throws Exception {
		server.stop();
	}

	/** POSTs the JSON to the path and answers the reply body. */
	public String post(String path, String json) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		con.setDoOutput(true);
		// Two minutes, for jobs that wait on the host.
		con.setReadTimeout(120000);
		try (OutputStream os = con.getOutputStream()) {
			os.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// For a status of 400 or above the body is on the error stream, and getInputStream would
		// throw.
		try (InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Sends OPTIONS to the path and answers the reply headers. */
	public Map<String, List<String>> options(String path) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setRequestMethod("OPTIONS");
		// Sends the request; the status itself is not checked.
		con.getResponseCode();
		return con.getHeaderFields();
	}

	/**
	 * Copies each byte to both streams; only write(int) is overridden, so array writes pass
	 * through one byte at a time.
	 */
	private static class TeeStream extends OutputStream {
		private final OutputStream a, b;

		TeeStream(OutputStream a, OutputStream b) {
			this.a = a;
			this.b = b;
		}

		@Override
		public void write(int c) throws IOException {
			a.write(c);
			b.write(c);
		}
	}
}
