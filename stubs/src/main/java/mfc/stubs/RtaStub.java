/*
 * Each accepted request gets a new token from a shared counter ("T0000001", "T0000002" and so on).
 * Tokens are kept for the server's whole life and none are ever removed. The "fh" and "session"
 * numbers answered to an ims apsb request come from that same counter, so they change with every
 * call.
 */
package mfc.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the remote runtime adaptor web service that the REST service forwards to in RTA
 * mode (HostWsAgt). It commands no host: it checks the Basic auth, issues a session token in an
 * Authentication-Info header and answers each POST /<service> with the service name and the
 * request's own fields.
 *
 * Start: RtaStub <port> <user> <password>
 */
public class RtaStub {

	static final String[] SERVICES = {"read", "list", "sql", "vsam", "ims", "file", "tso", "sdsf", "pipe", "logoff"};

	private final String user;
	private final String password;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final AtomicInteger counter = new AtomicInteger();
	private HttpServer server;

	public RtaStub(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws IOException {
		new RtaStub(args[1], args[2]).start(Integer.parseInt(args[0]));
		System.out.println("Runtime adaptor stand-in listening on 127.0.0.1:" + args[0]);
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String service = path.substring(path.lastIndexOf('/') + 1);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!"POST".equals(ex.getRequestMethod()) || !java.util.Arrays.asList(SERVICES).contains(service)) {
			send(ex, 404, "{\"rc\":404}");
			return;
		}
		String login = login(ex.getRequestHeaders().getFirst("Authorization"));
		if (login == null) {
			send(ex, 401, "{\"rc\":401}");
			return;
		}
		String token = String.format("T%07d", counter.incrementAndGet());
		tokens.add(token);
		ex.getResponseHeaders().add("Authentication-Info", "token=" + token);
		String handle = "";
		if (service.equals("ims") && body.matches("(?s).*\"cmd\"\\s*:\\s*\"apsb\".*"))
			handle = "\"fh\":" + counter.get() + ",\"session\":" + (100 + counter.get()) + ",";
		send(ex, 200, "{\"rc\":200," + handle + "\"service\":\"" + service + "\",\"login\":\"" + login
				+ "\",\"request\":" + (body.isEmpty() ? "null" : body) + "}");
	}

	/**
	 * "password" or "token" for a valid "user:secret:" Basic credential, null otherwise.
	 */
	private String login(String auth) {
		if (auth == null || !auth.startsWith("Basic ")) return null;
		String[] parts = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", -1);
		if (parts.length < 2 || !parts[0].equals(user)) return null;
		if (parts[1].equals(password)) return "password";
		return tokens.contains(parts[1]) ? "token" : null;
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] out = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
