/*
 * Runs the agent. start creates Db2, opens a loopback listener and starts the FTP server, and a
 * daemon thread then serves each accepted connection on its own thread. A request is a 9-digit
 * EBCDIC length followed by an EBCDIC body, and each reply is framed the same way. handle checks
 * the base64 credential before the backspace, issues or checks ZZT tokens, splits off the verb and
 * dispatches to the TSO, DB2, VSAM, IMS, SDSF or ZZI parts. A Session keeps per-connection DB2 and
 * handle state and is closed when its connection ends.
 */
package mfc.stubs.host;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the z/OS host: the agent the host client talks to over TCP, and (HostFtp) the
 * host's FTP server, both over its data folder (Datasets). It answers from its own data only; the
 * formats are those the host client parses.
 *
 * Start: HostStub <agent port> <ftp port> <user> <password> <data folder> [db2 ssid]
 */
public class HostStub {

	static final Charset EBCDIC = Charset.forName("Cp1047");
	/** Tokens start so, so that one the stand-in no longer knows answers SESSEXPD. */
	static final String TOKEN_PREFIX = "ZZT";

	public final Datasets data;
	public final String user, password, ssid;
	/** TSO allocations: ddname to data set names. */
	public final Map<String, List<String>> allocations = new ConcurrentHashMap<>();
	/** What the stand-in ran, for the SDSF log. */
	public final List<String> syslog = new CopyOnWriteArrayList<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Tso tso = new Tso(this);
	private final Jobs jobs = new Jobs(this);
	private final Zzi zzi = new Zzi(this);
	private final Vsam vsam = new Vsam(this);
	private final Ims ims = new Ims(this);
	private final Sdsf sdsf = new Sdsf(this);
	private Db2 db2;
	private ServerSocket agent;
	private HostFtp ftp;

	public HostStub(Path dir, String user, String password, String ssid) {
		this.data = new Datasets(dir);
		this.user = user;
		this.password = password;
		this.ssid = ssid;
	}

	public static void main(String[] args) throws Exception {
		HostStub host = new HostStub(Paths.get(args[4]), args[2], args[3], args.length > 5 ? args[5] : "DB2A");
		host.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
		System.out.println("z/OS host stand-in: agent on 127.0.0.1:" + host.agentPort() + ", FTP on 127.0.0.1:" + host.ftpPort());
	}

	public void start(int agentPort, int ftpPort) throws Exception {
		db2 = new Db2(this);
		agent = new ServerSocket(agentPort, 50, InetAddress.getLoopbackAddress());
		ftp = new HostFtp(this, ftpPort);
		Thread t = new Thread(this::accept, "agent");
		t.setDaemon(true);
		t.start();
	}

	public int agentPort() {
		return agent.getLocalPort();
	}

	public int ftpPort() {
		return ftp.port();
	}

	public void stop() throws IOException {
		agent.close();
		ftp.stop();
	}

	public Jobs jobs() {
		return jobs;
	}

	public Ims ims() {
		return ims;
	}

	public Db2 db2() {
		return db2;
	}

	void log(String line) {
		syslog.add(LocalTime.now().withNano(0) + " " + line);
	}

	private void accept() {
		while (!agent.isClosed()) {
			try {
				Socket s = agent.accept();
				Thread t = new Thread(() -> serve(s), "agent-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Requests and replies on one connection until the client closes it. */
	private void serve(Socket s) {
		try (s; DataInputStream in = new DataInputStream(s.getInputStream()); OutputStream out = s.getOutputStream();
				Session session = new Session()) {
			while (true) {
				byte[] tag = new byte[9];
				in.readFully(tag);
				byte[] body = new byte[Integer.parseInt(new String(tag, EBCDIC).trim())];
				in.readFully(body);
				String reply;
				try {
					reply = handle(new String(body, EBCDIC), session);
				} catch (Exception e) {
					reply = "ERROR\n" + e + "\nMESSAGE";
				}
				byte[] bytes = reply.getBytes(EBCDIC);
				out.write(String.format("%09d", bytes.length).getBytes(EBCDIC));
				out.write(bytes);
				out.flush();
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (Exception e) {
			System.out.println("agent connection: " + e);
		}
	}

	/** What one connection keeps between requests: the open DB2 connection, VSAM and IMS handles. */
	public static class Session implements AutoCloseable {
		public java.sql.Connection db2;
		public final Map<Integer, Object> handles = new ConcurrentHashMap<>();

		public void close() throws java.sql.SQLException {
			if (db2 != null) db2.close();
		}
	}

	/** The credential of an auth token (user, password or token, new password), or null. */
	private String[] credential(String auth) {
		try {
			String[] parts = new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8).split("\t", -1);
			return parts.length < 2 ? null : parts;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	String handle(String body, Session session) throws Exception {
		int mark = body.indexOf('\b');
		String[] cred = mark < 0 ? null : credential(body.substring(0, mark));
		if (cred != null && cred[0].equalsIgnoreCase(user) && cred[1].startsWith(TOKEN_PREFIX) && !tokens.contains(cred[1]))
			return "SESSEXPD\nInvalid token. Session is now scheduled for termination. \nMESSAGE";
		if (cred == null || !cred[0].equalsIgnoreCase(user) || !(cred[1].equals(password) || tokens.contains(cred[1])))
			return "NOSIM\nIKJ56425I LOGON REJECTED, USERID OR PASSWORD NOT AUTHORIZED\nMESSAGE";
		String login = user.toUpperCase();
		String cmd = body.substring(mark + 1);
		int nl = cmd.indexOf('\n');
		String verb = nl < 0 ? cmd.trim() : cmd.substring(0, nl).trim();
		String rest = nl < 0 ? "" : cmd.substring(nl + 1);
		switch (verb) {
			case "GENTOKEN": {
				String token = TOKEN_PREFIX + Long.toString(System.nanoTime() % 100000000L, 36).toUpperCase();
				tokens.add(token);
				return token + "\nGENTOKEN 0";
			}
			case "DSBROWSE":
				return dsbrowse(rest.trim(), login);
			case "DSWRITE":
				return dswrite(rest, login);
			case "TSOCMD": {
				Tso.Result r = tso.run(rest, login);
				return lines(r.lines(), rest.trim() + " " + r.rc());
			}
			case "NODETSOCMD": {
				boolean v2 = rest.startsWith("V2 ");
				String command = v2 ? rest.substring(3) : rest;
				Tso.Result r = tso.run(command, login);
				List<String> out = r.lines();
				if (v2) {
					out = new ArrayList<>();
					for (String line : r.lines()) out.add("{\"TSO MESSAGE\":{\"DATA\":\"" + jsonEscape(line) + "\"}}");
				}
				return lines(out, "NODETSOCMD " + command.trim() + " " + r.rc());
			}
			case "EXECSQL":
				return db2.execsql(rest, session);
			case "VSAM":
				return vsam.api(rest.replaceFirst("^API\n", ""), session);
			case "IMS":
				return ims.api(rest.replaceFirst("^API\n", ""), session);
			case "NODEISFCMD":
				return sdsf.run(rest);
			case "ZZICMD":
				return zzi.run(rest, login);
			default:
				return "ERROR\nIKJ56500I COMMAND " + verb + " NOT FOUND\nMESSAGE";
		}
	}

	private String dsbrowse(String name, String login) throws IOException {
		String dsn = Datasets.resolve(name, login);
		if (!data.exists(dsn) || data.isPds(dsn))
			return dsn + " DATASET NOT FOUND\nDSBROWSE " + name + " 8";
		return lines(data.read(dsn), "DSBROWSE " + name + " 0");
	}

	private String dswrite(String rest, String login) throws IOException {
		int nl = rest.indexOf('\n');
		String name = (nl < 0 ? rest : rest.substring(0, nl)).trim();
		String dsn = Datasets.resolve(name, login);
		int open = dsn.indexOf('(');
		boolean target = open > 0 ? data.isPds(dsn.substring(0, open)) : data.exists(dsn) && !data.isPds(dsn);
		if (!target)
			return "\"cmdresp\": {\"message\": [\"" + dsn + " DATASET NOT FOUND\"], \"rc\": 8}\nDSWRITE " + name + " 8";
		List<String> records = nl < 0 ? List.of() : List.of(rest.substring(nl + 1).split("\n", -1));
		data.write(dsn, records);
		return "\"cmdresp\": {\"message\": [\"" + records.size() + " records written to " + dsn + "\"], \"rc\": 0}\nDSWRITE " + name + " 0";
	}

	static String lines(List<String> out, String echo) {
		StringBuilder sb = new StringBuilder();
		for (String line : out) sb.append(line).append('\n');
		return sb.append(echo).toString();
	}

	static String jsonEscape(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.toString();
	}
}
