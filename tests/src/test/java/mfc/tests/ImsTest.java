/*
 * Exercises the /ims/ read, cmd and list jobs, and /zdata/read/ with source ims, against the IMS
 * database files of the host stub, using the PSB and libraries from the shared config. A read
 * walks a PCB with a list of SSAs. cmd calls keep their handle across requests, so get-hold,
 * replace and delete act on the segment fetched last.
 */
package mfc.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

/**
 * IMS read, cmd and list jobs against the host stand-in's database.
 */
public class ImsTest extends HostCase {

	@Test
	public void readPcbAsJsonWithQualifiedSsas() throws Exception {
		// A single unqualified SSA returns every CUSTOMER root segment as a fixed-width record.
		assertHas(host.post("/ims/read/", "{\"in\":\"CUSTPCB\",\"filter\":{\"ssa\":[\"CUSTOMER\"]}}"),
				"\"data\":[\"000100SMITH     LONDON    \",\"000200JONES     PARIS     \",\"000300BROWN     BERLIN    \"]", "\"rc\":0");
		// Spaces around the operator are accepted; the ORDER qualification keeps only orders of
		// customer 000100 whose AMOUNT is above 000100.
		assertHas(host.post("/zdata/read/", "{\"source\":\"ims\",\"in\":\"CUSTPCB\",\"filter\":{\"ssa\":[\"CUSTOMER(CUSTNO  =000100)\",\"ORDER(AMOUNT > 000100)\"]}}"),
				"\"data\":[\"A00001000150.00\"]");
		assertHas(host.post("/ims/read/", "{}"), "Input PCB name required.");
		// A PCB name that is not in the configured PSB is refused with rc 8.
		assertHas(host.post("/ims/read/", "{\"in\":\"NOPCB\"}"), "PCB NOPCB NOT FOUND IN PSB CUSTPSB", "\"rc\":8");
	}

	@Test
	public void readToTargetFolderWritesTheSegments() throws Exception {
		Path folder = Files.createTempDirectory("ims");
		String reply = host.post("/ims/read/", "{\"in\":\"CUSTPCB\",\"filter\":{\"ssa\":[\"CUSTOMER(CUSTNO=000100)\",\"ORDER\"]},\"out\":{\"target\":{\"folder\":\"" + folder + "\"}}}");
		// Both ORDER children of customer 000100 go to the file, one segment per line.
		assertEquals(List.of("A00001000150.00", "A00002000075.50"), targetLines(reply, ".txt"));
		// When nothing matches, the reply carries GB, rc 4 and the folder echoed with a trailing
		// slash.
		assertHas(host.post("/ims/read/", "{\"in\":\"CUSTPCB\",\"filter\":{\"ssa\":[\"CUSTOMER(CUSTNO=999999)\"]},\"out\":{\"target\":{\"folder\":\"" + folder + "\"}}}"),
				"\"message\":[\"GB END OF DATABASE\"],\"target\":{\"folder\":\"" + folder + "/\"", "\"rc\":4}}");
		// A folder that does not exist answers an empty file name, the write exception text and rc
		// 8.
		assertHas(host.post("/ims/read/", "{\"in\":\"CUSTPCB\",\"out\":{\"target\":{\"folder\":\"" + folder.resolve("none") + "\"}}}"),
				"\"file\":\"\"}", "Write Exception: ", "\"rc\":8}}");
	}

	@Test
	public void cmdSequenceKeepsTheHandle() throws Exception {
		// apsb opens the PSB; the calls that follow reuse its handle until dpsb and term.
		assertHas(host.post("/ims/cmd/", "{\"cmd\":\"apsb\",\"psb\":\"CUSTPSB\"}"), "\"cmd\":\"apsb\"", "\"rc\":0");
		assertHas(host.post("/ims/cmd/", "{\"cmd\":\"gu\",\"pcb\":\"CUSTPCB\",\"ssa\":[\"CUSTOMER(CUSTNO=000200)\"]}"), "\"data\":[\"000200JONES");
		assertHas(host.post("/ims/cmd/", "{\"cmd\":\"gn\",\"pcb\":\"CUSTPCB\"}"), "\"data\":[\"A00003000300.00\"]");
		// isrt adds an ORDER under customer 000200; ghu then holds it, so repl can replace it.
		assertHas(host.post("/ims/cmd/", "{\"cmd\":\"isrt\",\"pcb\":\"CUSTPCB\",\"ssa\":[\"CUSTOMER(CUSTNO=000200)\",\"ORDER\"],\"record\":\"A00007000070.00\"}"), "\"rc\":0");
		assertHas(host.post("/ims/cmd/", "{\"cmd\":\"ghu\",\"pcb\":\"CUSTPCB\",\"ssa\":[\"CUSTOMER(CUSTNO=000200)\",\"ORDER(ORDERNO=A00007)\"]}"), "\"data\":[\"A00007000070.00\"]");
		assertHas(host.post("/ims/cmd/", "{\"cmd\":\"repl\",\"pcb\":\"CUSTPCB\",\"record\":\"A00007000077.00\"}"), "\"rc\":0");
		assertHas(host.post("/ims/cmd/", "{\"cmd\":\"ghu\",\"pcb\":\"CUSTPCB\",\"ssa\":[\"CUSTOMER(CUSTNO=000200)\",\"ORDER(ORDERNO=A00007)\"]}"), "\"data\":[\"A00007000077.00\"]");
		// dlet removes the held segment and leaves no hold, so the next repl fails.
		assertHas(host.post("/ims/cmd/", "{\"cmd\":\"dlet\",\"pcb\":\"CUSTPCB\"}"), "\"rc\":0");
		assertHas(host.post("/ims/cmd/", "{\"cmd\":\"repl\",\"pcb\":\"CUSTPCB\",\"record\":\"X\"}"), "NO PRECEDING GET HOLD", "\"rc\":8");
		assertHas(host.post("/ims/cmd/", "{\"cmd\":\"dpsb\"}"), "\"cmd\":\"dpsb\"", "\"rc\":0");
		assertHas(host.post("/ims/cmd/", "{\"cmd\":\"term\"}"), "\"cmd\":\"term\"", "\"rc\":0");
		// The delete reached the database file itself: no A00007 order remains in .ims/CUSTDB of
		// the data copy.
		assertTrue(Files.readString(host.data.resolve(".ims/CUSTDB")).indexOf("A00007") < 0);
	}

	@Test
	public void gnWithoutApsbAllocatesThePsb() throws Exception {
		// term first clears any handle left by earlier tests, so gn has to allocate the PSB
		// itself; the term afterwards leaves no handle behind.
		host.post("/ims/cmd/", "{\"cmd\":\"term\"}");
		assertHas(host.post("/ims/cmd/", "{\"cmd\":\"gn\",\"pcb\":\"CUSTPCB\",\"ssa\":[\"CUSTOMER(CUSTNO=000300)\"]}"), "\"data\":[\"000300BROWN");
		host.post("/ims/cmd/", "{\"cmd\":\"term\"}");
	}

	@Test
	public void listPsbsAndSourcesAsJson() throws Exception {
		assertHas(host.post("/ims/list/", "{}"), "\"psbs\": [\"CUSTPSB\"]");
		// Given PSB and DBD sources, list parses them into JSON with the PCB and segment
		// structure.
		assertHas(host.post("/ims/list/", "{\"psbsource\":\"IBMUSER.IMS.PSBLIB(CUSTPSB)\",\"dbdsource\":\"IBMUSER.IMS.DBDLIB(CUSTDB)\"}"),
				"\"PCB\": [ { \"TYPE\": \"DB\", \"LABEL\": \"CUSTPCB\", \"DBDNAME\": \"CUSTDB\"", "\"PSBNAME\": \"CUSTPSB\"",
				"\"DBD\": { \"NAME\": \"CUSTDB\"", "{ \"NAME\": \"ORDER\", \"PARENT\": \"CUSTOMER\"");
	}

	@Test
	public void listWithoutPsbLibAnswersItsConfigMessage() throws Exception {
		// A separate service without the IMS libraries in its config, stopped in finally so its
		// server does not outlive the test.
		Service bare = new Service();
		try {
			bare.post("/ims/config/", "{\"ondemand_host\":\"127.0.0.1\",\"ondemand_port\":\"" + host.stub.agentPort() + "\",\"ondemand_ftpport\":\""
					+ host.stub.ftpPort() + "\",\"tsouser\":\"IBMUSER\",\"tsopass\":\"SECRET\"}");
			// Without imspsblib in its config, list is refused, and the message names the missing
			// key.
			assertHas(bare.post("/ims/list/", "{}"), "Config IMS psblib (imspsblib) required.");
		} finally {
			bare.stop();
		}
	}
}
