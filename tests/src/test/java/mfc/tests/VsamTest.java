/*
 * Exercises the VSAM endpoints against IBMUSER.KSDS, a four-record dataset of 36-character records
 * keyed by their first six digits. Reads are checked by start, key, hex key and RBA, through a
 * copybook and into a target folder. A file-handle session then adds, updates and deletes a
 * record, and a last test expects updates to be refused while a different password is configured.
 */
package mfc.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * VSAM read and cmd jobs against the host stand-in's KSDS.
 */
public class VsamTest extends HostCase {

	@Test
	public void readFromStartKeyAndRba() throws Exception {
		// recordcount 2 stops after two of the four records, so eof stays no.
		assertHas(host.post("/vsam/read/", "{\"in\":\"IBMUSER.KSDS\",\"filter\":{\"recordcount\":2}}"),
				"\"data\":[\"000100SMITH     JOHN      LONDON    \",\"000200JONES     MARY      PARIS     \"],\"numrecs\":2,\"eof\":\"no\",\"rc\":0");
		// This hex-format key goes through the /zdata/read/ route with source vsam; 000400 is the
		// last record, hence eof yes.
		assertHas(host.post("/zdata/read/", "{\"source\":\"vsam\",\"in\":\"IBMUSER.KSDS\",\"filter\":{\"recordkey\":\"303030343030\",\"recordkeyformat\":\"hex\"}}"),
				"\"data\":[\"000400TAYLOR    ANNE      MADRID    \"],\"numrecs\":1,\"eof\":\"yes\"");
		// Each record is 6 key digits plus three 10-character fields, 36 bytes, so RBA 36 is the
		// start of 000200.
		assertHas(host.post("/vsam/read/", "{\"in\":\"IBMUSER.KSDS\",\"filter\":{\"recordrba\":\"36\",\"recordcount\":1}}"),
				"\"data\":[\"000200JONES     MARY      PARIS     \"]");
		assertHas(host.post("/vsam/read/", "{}"), "Input VSAM file required.");
	}

	@Test
	public void readWithCopybookSplitsFields() throws Exception {
		// The copybook yields CUST-ID as the number 300, while text fields keep their trailing
		// blanks.
		assertHas(host.post("/vsam/read/", "{\"in\":\"IBMUSER.KSDS\",\"filter\":{\"recordkey\":\"000300\",\"recordcount\":1},\"format\":{\"copybook\":\"CUSTREC\"}}"),
				"\"data\":[{\"CUST-ID\":300,\"LAST-NAME\":\"BROWN     \",\"FIRST-NAME\":\"PETER     \",\"CITY\":\"BERLIN    \"}]");
		assertHas(host.post("/vsam/read/", "{\"in\":\"IBMUSER.KSDS\",\"format\":{\"copybook\":\"NOSUCH\"}}"), "COPYBOOK NOSUCH NOT FOUND IN COPYBPDS", "\"rc\":8");
	}

	@Test
	public void readToTargetFolderWritesTheRecords() throws Exception {
		Path folder = Files.createTempDirectory("vsam");
		String reply = host.post("/vsam/read/", "{\"in\":\"IBMUSER.KSDS\",\"out\":{\"target\":{\"folder\":\"" + folder + "\"}}}");
		assertHas(reply, "\"numrecs\":4", "UNLOAD COMPLETE. Unloaded 4 records.", "TRANSFER COMPLETE");
		List<String> records = targetLines(reply, ".bin");
		assertEquals(4, records.size());
		assertEquals("000100SMITH     JOHN      LONDON    ", records.get(0));
	}

	@Test
	public void cmdOpenReadWriteUpdateDeleteClose() throws Exception {
		String open = host.post("/vsam/cmd/", "{\"cmd\":\"open\",\"dsn\":\"IBMUSER.KSDS\"}");
		// Every later call must carry the handle number parsed from this open reply.
		Matcher fh = Pattern.compile("\"fh\":(\\d+)").matcher(open);
		assertTrue(open, fh.find());
		String h = "\"fh\":" + fh.group(1);
		assertHas(host.post("/vsam/cmd/", "{\"cmd\":\"read\"," + h + ",\"key\":\"000200\",\"count\":1}"), "\"data\":[\"000200JONES");
		assertHas(host.post("/vsam/cmd/", "{\"cmd\":\"write\"," + h + ",\"record\":\"000250WHITE     SUSAN     OSLO      \"}"), "\"numrecs\":5,\"rc\":0");
		assertHas(host.post("/vsam/cmd/", "{\"cmd\":\"write\"," + h + ",\"record\":\"000250WHITE     SUSAN     OSLO      \"}"), "DUPLICATE KEY 000250", "\"rc\":8");
		assertHas(host.post("/vsam/cmd/", "{\"cmd\":\"update\"," + h + ",\"record\":\"000250WHITE     SUSAN     BERGEN    \"}"), "\"rc\":0");
		// Reading two records from 000250 returns the new city and then 000300, so the added
		// record sits in key order.
		assertHas(host.post("/vsam/cmd/", "{\"cmd\":\"read\"," + h + ",\"key\":\"000250\",\"count\":2}"),
				"\"data\":[\"000250WHITE     SUSAN     BERGEN    \",\"000300BROWN");
		assertHas(host.post("/vsam/cmd/", "{\"cmd\":\"delete\"," + h + ",\"key\":\"000250\"}"), "\"numrecs\":4,\"rc\":0");
		assertHas(host.post("/vsam/cmd/", "{\"cmd\":\"close\"," + h + "}"), "\"cmd\":\"close\"", "\"rc\":0");
		assertHas(host.post("/vsam/cmd/", "{\"cmd\":\"read\"," + h + "}"), "IS NOT OPEN", "\"rc\":8");
		// After the delete, the dataset file under host.data is back to four lines, one per
		// record.
		assertEquals(4, Files.readAllLines(host.data.resolve("IBMUSER.KSDS")).size());
	}

	@Test
	public void writeInSandboxModeIsDisabled() throws Exception {
		try {
			host.post("/vsam/config/", "{\"tsopass\":\"<MFCPW>\"}");
			// The refusal is expected even for handle 1, which this test never opened.
			assertHas(host.post("/vsam/cmd/", "{\"cmd\":\"write\",\"fh\":1,\"record\":\"X\"}"), "Update actions are currently disabled");
		} finally {
			host.post("/vsam/config/", "{\"tsopass\":\"SECRET\"}");
		}
	}
}
