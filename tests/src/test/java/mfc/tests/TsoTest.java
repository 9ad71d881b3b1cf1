/*
 * Posts TSO command requests as JSON to the /tso/cmd/ endpoint of the host from HostCase and
 * checks fragments of each reply. The cases cover the plain and version 2 reply shapes, REXX EXEC,
 * job SUBMIT and an unknown command, and the last test shows file reads are refused while the TSO
 * password is wrong.
 */
package mfc.tests;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * TSO cmd jobs, and the agent's refusal of a wrong password.
 */
public class TsoTest extends HostCase {

	@Test
	public void defaultFormRunsNodeTsoCmd() throws Exception {
		assertHas(host.post("/tso/cmd/", "{\"cmd\":\"listcat\",\"parameters\":[\"LEVEL(IBMUSER.PDS)\"]}"),
				"\"cmdresp\": { \"data\": [\"NONVSAM -- IBMUSER.PDS\"],\"rc\": 0}");
	}

	@Test
	public void version2MergesJsonLines() throws Exception {
		// With cmdversion 2, cmdresp becomes an array holding one JSON object per output line
		// instead of a data list.
		assertHas(host.post("/tso/cmd/", "{\"cmd\":\"LISTDS\",\"cmdversion\":2,\"parameters\":[\"'IBMUSER.PDS'\",\"MEMBERS\"]}"),
				"\"cmdresp\": [{\"TSO MESSAGE\":{\"DATA\":\"IBMUSER.PDS\"}},", "{\"TSO MESSAGE\":{\"DATA\":\"  MEMBER2\"}}]");
	}

	@Test
	public void execRunsTheRexxMember() throws Exception {
		assertHas(host.post("/tso/cmd/", "{\"cmd\":\"EXEC\",\"parameters\":[\"'IBMUSER.REXX(SUMARGS)'\",\"'4 5 6'\"]}"),
				"\"message\": [\"SUM OF 3 NUMBERS IS 15\"]");
	}

	@Test
	public void submitAnswersTheJob() throws Exception {
		// SUBMIT needs a JCL dataset, so one is created like IBMUSER.SEQ and filled with a
		// two-line job first.
		host.post("/file/cmd/", "{\"cmd\":\"create\",\"dsn\":\"IBMUSER.JCL\",\"likedsn\":\"IBMUSER.SEQ\"}");
		host.post("/file/cmd/", "{\"cmd\":\"write\",\"dsn\":\"IBMUSER.JCL\",\"data\":[\"//TSOJOB JOB ,,NOTIFY=&SYSUID\",\"//STEP1 EXEC PGM=IEFBR14\"]}");
		String reply = host.post("/tso/cmd/", "{\"cmd\":\"SUBMIT\",\"parameters\":[\"'IBMUSER.JCL'\"]}");
		// The job number is assigned by the host, so it is matched only as five digits.
		assertTrue(reply, reply.matches(".*\"message\": \\[\"Job TSOJOB\\(JOB\\d{5}\\) submitted.\"\\].*"));
	}

	@Test
	public void unknownCommandShowsItsError() throws Exception {
		assertHas(host.post("/tso/cmd/", "{\"cmd\":\"FROBNICATE\"}"), "IKJ56500I COMMAND FROBNICATE NOT FOUND", "\"rc\": 12");
	}

	@Test
	public void wrongPasswordAnswersTheRefusal() throws Exception {
		// The finally block resets the password even if an assertion fails, so later tests can
		// still log on; the read after it proves the reset worked.
		try {
			host.post("/tso/config/", "{\"tsopass\":\"WRONG\"}");
			assertHas(host.post("/file/read/", "{\"in\":\"IBMUSER.NOTES\"}"), "LOGON REJECTED", "\"rc\": 12");
		} finally {
			host.post("/tso/config/", "{\"tsopass\":\"SECRET\"}");
		}
		assertHas(host.post("/file/read/", "{\"in\":\"IBMUSER.NOTES\"}"), "\"rc\": 0");
	}
}
