/*
 * Exercises the /file/ read, list and cmd jobs, and /vsam/list/, against the data sets held by the
 * host stub, checking each JSON reply by substring. A read either answers its records inline or,
 * given out.target.folder, writes a local file whose path the reply names and targetLines reads
 * back. cmdWriteCreateDelete ends by deleting the data set it created.
 */
package mfc.tests;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

/**
 * File read, list and cmd jobs against the host stand-in.
 */
public class FileTest extends HostCase {

	@Test
	public void readSequentialAndMemberAsJson() throws Exception {
		// A sequential read answers its records in data and the quoted dsn in file.
		assertHas(host.post("/file/read/", "{\"in\":\"IBMUSER.NOTES\"}"),
				"\"data\": [\"Sample notes data set of the host stand-in.\"],\"file\": \"'IBMUSER.NOTES'\",\"rc\": 0");
		// /zdata/read/ with source file gives the same read; a member is named in parentheses, and
		// quotes around the dsn are accepted.
		assertHas(host.post("/zdata/read/", "{\"source\":\"file\",\"in\":\"'IBMUSER.PDS(MEMBER1)'\"}"),
				"\"data\": [\"FIRST MEMBER LINE 1\",\"FIRST MEMBER LINE 2\"]");
	}

	@Test
	public void readToTargetFolderAsTextAndBinary() throws Exception {
		Path folder = Files.createTempDirectory("out");
		// txtfile asks for a .txt target; the reply's file field holds the written path.
		String txt = host.post("/file/read/", "{\"in\":\"IBMUSER.PDS(MEMBER2)\",\"out\":{\"target\":{\"folder\":\"" + folder + "\",\"txtfile\":true}}}");
		assertHas(txt, "TRANSFER COMPLETE", ".txt\"");
		assertEquals(List.of("SECOND MEMBER LINE 1"), targetLines(txt, ".txt"));
		// binfile gives a .bin file, whose content read as lines matches the text record here.
		String bin = host.post("/file/read/", "{\"in\":\"IBMUSER.NOTES\",\"out\":{\"target\":{\"folder\":\"" + folder + "\",\"binfile\":true}}}");
		assertHas(bin, "TRANSFER COMPLETE", ".bin\"");
		assertEquals(List.of("Sample notes data set of the host stand-in."), targetLines(bin, ".bin"));
	}

	@Test
	public void readErrors() throws Exception {
		// A read with no in is refused before any host call is made.
		assertHas(host.post("/file/read/", "{}"), "\"message\":[\"Input file required.\"]");
		assertHas(host.post("/file/read/", "{\"in\":\"IBMUSER.NOSUCH\"}"), "DATASET NOT FOUND", "\"rc\": 8");
		// A filename that climbs out of the folder with .. is refused with rc 8.
		assertHas(host.post("/file/read/", "{\"in\":\"IBMUSER.NOTES\",\"out\":{\"target\":{\"folder\":\"/tmp\",\"filename\":\"../etc/x\"}}}"),
				"Invalid target file.", "\"rc\":8");
		Path folder = Files.createTempDirectory("out");
		// A folder that does not exist makes the transfer fail, and the reply carries the
		// FileNotFoundException text.
		assertHas(host.post("/file/read/", "{\"in\":\"IBMUSER.NOTES\",\"out\":{\"target\":{\"folder\":\"" + folder.resolve("none") + "\"}}}"),
				"FTP get exception : java.io.FileNotFoundException");
		// With neither txtfile nor binfile, the target file still gets a .txt name.
		assertEquals(List.of("Sample notes data set of the host stand-in."),
				targetLines(host.post("/file/read/", "{\"in\":\"IBMUSER.NOTES\",\"out\":{\"target\":{\"folder\":\"" + folder + "\"}}}"), ".txt"));
	}

	@Test
	public void listByPrefixAndUserLevel() throws Exception {
		// A prefix that matches one data set lists just that one, with type NONVSAM and vsam
		// false.
		assertHas(host.post("/file/list/", "{\"filter\":{\"prefix\":\"IBMUSER.PDS\"}}"),
				"\"data\":[{\"name\": \"IBMUSER.PDS\",\"type\": \"NONVSAM\",\"vsam\": false}]");
		// An empty filter lists the user's own level, where KSDS shows as a VSAM cluster.
		assertHas(host.post("/file/list/", "{}"), "{\"name\": \"IBMUSER.KSDS\",\"type\": \"CLUSTER\",\"vsam\": true}",
				"{\"name\": \"IBMUSER.SEQ\",\"type\": \"NONVSAM\",\"vsam\": false}");
		// An unknown prefix answers an empty data array, the catalog message and rc 4, not an
		// error reply.
		assertHas(host.post("/file/list/", "{\"filter\":{\"prefix\":\"NOBODY\"}}"), "\"data\":[],\"message\":[\"IDC3012I ENTRY NOBODY NOT FOUND\"],\"rc\": 4");
	}

	@Test
	public void listPdsAttributesAndVsamCatalog() throws Exception {
		// Listing one data set answers its attributes and, for a partitioned one, its member
		// names.
		assertHas(host.post("/file/list/", "{\"in\":\"IBMUSER.PDS\"}"), "\"vsam\": false", "\"recfm\": \"FB\",\"lrecl\": 80",
				"\"dsorg\": \"PO\"", "\"members\": [\"MEMBER1\",\"MEMBER2\"]");
		// A VSAM data set is answered with a vsamresp object in place of the attributes.
		assertHas(host.post("/file/list/", "{\"in\":\"IBMUSER.KSDS\"}"), "\"vsam\": true", "\"respobj\": \"vsamresp\"",
				"\"vsamtype\" : \"ksds\"");
	}

	@Test
	public void cmdWriteCreateDelete() throws Exception {
		// create with likedsn takes the attributes of IBMUSER.PDS.
		assertHas(host.post("/file/cmd/", "{\"cmd\":\"create\",\"dsn\":\"IBMUSER.NEWPDS\",\"likedsn\":\"IBMUSER.PDS\"}"), "completed with return code: 0");
		// Writing to a member creates that member and answers the number of records written.
		assertHas(host.post("/file/cmd/", "{\"cmd\":\"write\",\"dsn\":\"IBMUSER.NEWPDS(NEW)\",\"data\":[\"ONE\",\"TWO\"]}"),
				"\"message\": [\"2 records written to IBMUSER.NEWPDS(NEW)\"], \"rc\": 0");
		assertHas(host.post("/file/read/", "{\"in\":\"IBMUSER.NEWPDS(NEW)\"}"), "\"data\": [\"ONE\",\"TWO\"]");
		assertHas(host.post("/file/list/", "{\"in\":\"IBMUSER.NEWPDS\"}"), "\"members\": [\"NEW\"]");
		// Creating the same name again fails with rc 12.
		assertHas(host.post("/file/cmd/", "{\"cmd\":\"create\",\"dsn\":\"IBMUSER.NEWPDS\",\"likedsn\":\"IBMUSER.PDS\"}"), "ALREADY EXISTS", "\"rc\": 12");
		assertHas(host.post("/file/cmd/", "{\"cmd\":\"delete\",\"dsn\":\"IBMUSER.NEWPDS\"}"), "IBMUSER.NEWPDS DELETED", "\"rc\": 0");
		// A second delete fails with rc 8, which shows the first one took effect.
		assertHas(host.post("/file/cmd/", "{\"cmd\":\"delete\",\"dsn\":\"IBMUSER.NEWPDS\"}"), "NOT FOUND", "\"rc\": 8");
		// rename is refused as not a valid file command, and the message names it.
		assertHas(host.post("/file/cmd/", "{\"cmd\":\"rename\",\"dsn\":\"IBMUSER.SEQ\"}"), "'rename' is not a valid file command.");
	}

	@Test
	public void vsamListGivesCatalogInfoOrFallsBackToFileList() throws Exception {
		// For a cluster, /vsam/list/ answers the catalog detail: lowercase names, the data and
		// index components, the key layout and the record total.
		assertHas(host.post("/vsam/list/", "{\"in\":\"IBMUSER.KSDS\"}"), "\"cluster\" : { \"dataset\" : \"ibmuser.ksds\"",
				"\"associations\" : { \"data\" : [ \"ibmuser.ksds.data\" ],\"index\" : [ \"ibmuser.ksds.index\" ]}",
				"\"vsamtype\" : \"ksds\", \"keylen\" : 6, \"avglrecl\" : 36, \"maxlrecl\" : 36, \"keyoffset\" : 0",
				"\"rec-total\" : 4");
		// For a non-VSAM data set it answers the file list attributes instead.
		assertHas(host.post("/vsam/list/", "{\"in\":\"IBMUSER.SEQ\"}"), "\"vsam\": false", "\"dsorg\": \"PS\"");
	}
}
