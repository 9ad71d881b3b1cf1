/*
 * Starts one service with no host configured and checks what it does before any host is reachable.
 * It checks the start banner, and that config is stored and echoed with the password masked. It
 * also checks that reads are refused before config exists, that /zdata/config/ gives its licence
 * refusal, and that CORS preflight headers come back. One service serves every test of the class,
 * so config stored by one test stays in place for the others.
 */
package mfc.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The config jobs on a fresh service, before any agent starts.
 */
public class ConfigTest {

	/**
	 * Shared by all tests of the class; created once in start and stopped in stop.
	 */
	private static Service service;

	@BeforeClass
	public static void start() throws Exception {
		// Constructing the service deploys and starts it, and captures what was printed while it
		// started into startLog.
		service = new Service();
	}

	@AfterClass
	public static void stop() throws Exception {
		service.stop();
	}

	@Test
	public void startsWithItsBannerAndLicenceWarning() {
		// startLog holds only output printed while the server started, so both lines must be
		// written at deploy time.
		assertTrue(service.startLog.contains("MfC API Services started."));
		assertTrue(service.startLog.contains("Your license for this service will expire soon."));
	}

	@Test
	public void configIsStoredThenShownMaskedAndReadsNeedIt() throws Exception {
		// Passes only while no config is stored in this service; the read is then refused with
		// 501.
		assertTrue(service.post("/db2/read/", "{\"in\":\"A.B\"}").contains("\"rc\" : 501, \"message\" : [ \"Config has not been set."));
		assertEquals("{ \"rc\" : 200, \"message\" : [ \"Config set.\" ] }", service.post("/file/config/", "{\"ondemand_host\":\"127.0.0.1\"}"));
		// A second store with more fields is also accepted; the echo below shows its port, user
		// and library list.
		assertEquals("{ \"rc\" : 200, \"message\" : [ \"Config set.\" ] }",
				service.post("/file/config/", "{\"ondemand_host\":\"127.0.0.1\",\"ondemand_port\":\"1\",\"tsouser\":\"IBMUSER\",\"tsopass\":\"SECRET\",\"copybooklibs\":[\"A.COPY\",\"B.COPY\"]}"));
		// Posting {} to another path's config answers the stored config, so config stored through
		// /file/config/ is seen from /ims/ too.
		String shown = service.post("/ims/config/", "{}");
		assertTrue(shown, shown.contains("\"Config info requested.\""));
		assertTrue(shown, shown.contains("\"ondemand_host\":\"127.0.0.1\",\"ondemand_port\":\"1\""));
		assertTrue(shown, shown.contains("\"tsopass\":\"*MASKED*\""));
		assertTrue(shown, shown.contains("\"copybooklibs\":[\"A.COPY\",\"B.COPY\"]"));
		// The password value must appear nowhere in the echo, not just outside the tsopass field.
		assertFalse(shown, shown.contains("SECRET"));
	}

	@Test
	public void zdataConfigRefusesWithItsLicenceMessage() throws Exception {
		// This config path is refused with rc 501 and the licence message, even with a valid host.
		String reply = service.post("/zdata/config/", "{\"ondemand_host\":\"127.0.0.1\"}");
		assertTrue(reply, reply.contains("\"rc\" : 501"));
		assertTrue(reply, reply.contains("Your license for this service has expired."));
	}

	@Test
	public void preflightAnswersCorsHeaders() throws Exception {
		// OPTIONS preflight; only the headers are checked, not the status.
		Map<String, List<String>> headers = service.options("/sdsf/cmd/");
		assertEquals(List.of("*"), headers.get("Access-Control-Allow-Origin"));
		assertEquals(List.of("Content-Type"), headers.get("Access-Control-Allow-Headers"));
	}
}
