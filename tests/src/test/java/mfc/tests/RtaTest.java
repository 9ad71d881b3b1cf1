/*
 * Runs a service whose config has a webservice_url pointing at an RtaStub, so each job is
 * forwarded over HTTP and the stub's answer relayed back. The stub and the service are shared by
 * all tests: start stores the config once, and wrongPasswordAnswers401 swaps it and puts it back.
 * assertRelayed checks a relayed answer for rc 200, the service name the job was mapped to, and
 * one field of the forwarded request.
 */
package mfc.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import mfc.stubs.RtaStub;

/**
 * RTA mode: a service whose config names a webservice_url forwards each job to the runtime
 * adaptor stand-in and relays its answer.
 */
public class RtaTest {

	private static RtaStub rta;
	private static Service service;
	/**
	 * Kept so that the password test can restore it.
	 */
	private static String config;

	@BeforeClass
	public static void start() throws Exception {
		rta = new RtaStub("IBMUSER", "SECRET");
		// Returns the port it listens on, which goes into webservice_url.
		int port = rta.start(0);
		service = new Service();
		config = "{\"webservice_url\":\"http://127.0.0.1:" + port + "/rta/\",\"tsouser\":\"IBMUSER\",\"tsopass\":\"SECRET\"}";
		// Stored through /db2/config/, yet it applies to every path below.
		service.post("/db2/config/", config);
	}

	@AfterClass
	public static void stop() throws Exception {
		service.stop();
		rta.stop();
	}

	private static void assertRelayed(String reply, String svc, String field) {
		// Relayed answers begin with the compact rc 200, unlike the spaced form of the service's
		// own messages.
		assertTrue(reply, reply.startsWith("{\"rc\":200,"));
		assertTrue(reply, reply.contains("\"service\":\"" + svc + "\""));
		assertTrue(reply, reply.contains(field));
	}

	@Test
	public void eachJobReachesItsService() throws Exception {
		assertRelayed(service.post("/file/read/", "{\"in\":\"IBMUSER.DATA\"}"), "read", "\"in\":\"IBMUSER.DATA\"");
		assertRelayed(service.post("/db2/list/", "{\"in\":\"DSN8.EMP\"}"), "list", "\"in\":\"DSN8.EMP\"");
		assertRelayed(service.post("/db2/sql/", "{\"sql\":\"SELECT 1 FROM SYSIBM.SYSDUMMY1\"}"), "sql", "\"sql\":\"SELECT 1 FROM SYSIBM.SYSDUMMY1\"");
		// Only the last request is checked, which shows the whole requests list was forwarded.
		assertRelayed(service.post("/db2/pipe/", "{\"requests\":[{\"in\":\"A.T1\"},{\"in\":\"A.T2\"}]}"), "pipe", "\"in\":\"A.T2\"");
		assertRelayed(service.post("/vsam/cmd/", "{\"cmd\":\"open\",\"dsn\":\"IBMUSER.KSDS\"}"), "vsam", "\"dsn\":\"IBMUSER.KSDS\"");
		// /vsam/read/ maps to the read service, while /vsam/cmd/ maps to vsam.
		assertRelayed(service.post("/vsam/read/", "{\"in\":\"IBMUSER.KSDS\",\"out\":{\"target\":{\"folder\":\"/tmp/out\"}}}"), "read", "\"folder\":\"/tmp/out\"");
		// The ssa array is forwarded as numbered fields, the first one as ssa1.
		assertRelayed(service.post("/ims/cmd/", "{\"cmd\":\"gu\",\"pcb\":\"DBPCB1\",\"ssa\":[\"PARTROOT\"]}"), "ims", "\"ssa1\":\"PARTROOT\"");
		assertRelayed(service.post("/tso/cmd/", "{\"cmd\":\"LISTCAT\",\"parameters\":[\"LEVEL(IBMUSER)\"]}"), "tso", "\"cmd\":\"LISTCAT\"");
		assertRelayed(service.post("/sdsf/cmd/", "{\"cmd\":\"ST\",\"rowaction\":\"P\"}"), "sdsf", "\"rowaction\":\"P\"");
	}

	@Test
	public void imsReadRunsGnOnTheHandleOfItsApsb() throws Exception {
		String reply = service.post("/ims/read/", "{\"in\":\"DBPCB1\",\"psb\":\"PSB1\",\"filter\":{\"recordcount\":5}}");
		assertRelayed(reply, "ims", "\"cmd\":\"gn\"");
		assertTrue(reply, reply.contains("\"pcb\":\"DBPCB1\""));
		Matcher fh = Pattern.compile("\"fh\":(\\d+)").matcher(reply);
		Matcher session = Pattern.compile("\"session\":(\\d+)").matcher(reply);
		assertTrue(reply, fh.find() && session.find());
		// Expects session to be fh + 100, for example fh 7 with session 107.
		assertEquals(100 + Integer.parseInt(fh.group(1)), Integer.parseInt(session.group(1)));
	}

	@Test
	public void laterRequestsCarryTheIssuedToken() throws Exception {
		// The first call gets the token; the second must send it as login.
		service.post("/tso/cmd/", "{\"cmd\":\"TIME\"}");
		assertRelayed(service.post("/tso/cmd/", "{\"cmd\":\"TIME\"}"), "tso", "\"login\":\"token\"");
	}

	@Test
	public void wrongPasswordAnswers401() throws Exception {
		try {
			// A wrong password makes the adaptor answer 401, which the service reports; finally
			// restores the right config for the other tests.
			service.post("/tso/config/", config.replace("SECRET", "WRONG"));
			String reply = service.post("/tso/cmd/", "{\"cmd\":\"TIME\"}");
			assertTrue(reply, reply.contains("RunTime Adaptor http response status code: 401"));
		} finally {
			service.post("/tso/config/", config);
		}
	}
}
