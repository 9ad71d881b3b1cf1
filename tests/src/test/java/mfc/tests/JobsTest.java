/*
 * Exercises jobs that run REXX or JCL on the host stub: /tso/cmd/ with ZZICMD and ZZICMDJCL,
 * /sdsf/cmd/ on a job it submits, the CICS list through /zdata/list/, and the cached IMS PCB list.
 * submit submits a one-step job and returns its job id, so the SDSF test can find, browse and
 * purge that exact job.
 */
package mfc.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * REXX and JCL through TSO cmd, SDSF, the CICS list and the IMS PCB list, all run as jobs on the
 * host stand-in.
 */
public class JobsTest extends HostCase {

	private static String submit(String name) throws Exception {
		// ZZICMDJCL submits the parameters as JCL lines: a job card and one IEFBR14 step, a
		// program that does nothing.
		String reply = host.post("/tso/cmd/", "{\"cmd\":\"ZZICMDJCL\",\"parameters\":[\"//" + name + " JOB ,,NOTIFY=&SYSUID\",\"//STEP1 EXEC PGM=IEFBR14\"]}");
		// The id is JOB followed by five digits, taken from the submit message; for example "Job
		// SDSFJOB(JOB00012) submitted." gives JOB00012.
		Matcher m = Pattern.compile("Job " + name + "\\((JOB\\d{5})\\) submitted\\.").matcher(reply);
		assertTrue(reply, m.find());
		return m.group(1);
	}

	@Test
	public void zzicmdRunsTheRexxAndAnswersItsOutput() throws Exception {
		// ZZICMD runs the parameters as REXX lines, and the reply message is built from zzoutdata,
		// here ANSWER 42 from 6 * 7.
		assertHas(host.post("/tso/cmd/", "{\"cmd\":\"ZZICMD\",\"parameters\":[\"a = 6 * 7\",\"zzoutdata.0 = 2\","
				+ "\"zzoutdata.1 = 'ANSWER' a\",\"zzoutdata.2 = 'EXEC 0'\"]}"), "\"message\": [\"ANSWER 42\"]");
		// Several statements can share one line, separated by semicolons; 2**10 gives 1024.
		assertHas(host.post("/tso/cmd/", "{\"cmd\":\"ZZICMD\",\"parameters\":[\"zzoutdata.0 = 1; zzoutdata.1 = 2**10\"]}"), "\"message\": [\"1024\"]");
	}

	@Test
	public void sdsfListsBrowsesAndPurgesASubmittedJob() throws Exception {
		String id = submit("SDSFJOB");
		// st with a PREFIX parameter lists the matching jobs; the submitted job shows as OUTPUT
		// with CC 0000.
		assertHas(host.post("/sdsf/cmd/", "{\"cmd\":\"st\",\"parameters\":[\"PREFIX SDSF*\"]}"),
				"\"column\":[\"JOBNAME\",\"JOBID\",\"OWNER\",\"STATUS\",\"RETCODE\"]", "[\"SDSFJOB\",\"" + id + "\",\"IBMUSER\",\"OUTPUT\",\"CC 0000\"]");
		// st and ST are both accepted; rowaction b browses the job's data sets, one row each with
		// its number.
		assertHas(host.post("/sdsf/cmd/", "{\"cmd\":\"ST\",\"rowaction\":\"b\",\"parameters\":[\"JOBID " + id + "\"]}"),
				"[\"SDSFJOB\",\"" + id + "\",\"JESMSGLG\",\"1\"]", "[\"SDSFJOB\",\"" + id + "\",\"JESJCL\",\"2\"]");
		// P purges the job; after that ST no longer lists its id, and LOG records both the submit
		// and the purge.
		assertHas(host.post("/sdsf/cmd/", "{\"cmd\":\"ST\",\"rowaction\":\"P\",\"parameters\":[\"JOBID " + id + "\"]}"), "SDSFJOB(" + id + ") PURGED");
		assertFalse(host.post("/sdsf/cmd/", "{\"cmd\":\"ST\"}").contains(id));
		assertHas(host.post("/sdsf/cmd/", "{\"cmd\":\"LOG\"}"), "SUBMIT SDSFJOB(" + id + ") BY IBMUSER", "SDSF P SDSFJOB(" + id + ")");
	}

	@Test
	public void cicsListOfAGroup() throws Exception {
		// A GROUP list answers the definition lines, their count and rc 0.
		assertHas(host.post("/zdata/list/", "{\"source\":\"cics\",\"in\":\"GROUP(MFCGRP)\"}"),
				"\"  GROUP(MFCGRP) TRANSACTION(MFC1) PROGRAM(MFCPGM1)\"", "3 DEFINITIONS LISTED", "\"rc\": 0");
		assertHas(host.post("/zdata/list/", "{\"source\":\"cics\",\"in\":\"LIST(NOSUCH)\"}"), "LIST NOSUCH NOT FOUND");
		assertHas(host.post("/zdata/list/", "{\"source\":\"cics\"}"), "Input command required.");
	}

	@Test
	public void imsPcbListIsCachedPerDbdUntilRefreshed() throws Exception {
		// The PSB source in the data copy; the test edits it and restores it in finally.
		Path psb = host.data.resolve("IBMUSER.IMS.PSBLIB/CUSTPSB");
		String source = Files.readString(psb);
		assertHas(host.post("/ims/list/", "{\"in\":\"CUSTPSB\"}"), "\"psb\":\"CUSTPSB\",\"pcb\": [\"CUSTPCB\"],\"pcbcount\": 1,\"rc\": 0");
		try {
			// The new label has the same width as the old one, so the source keeps its columns.
			Files.writeString(psb, source.replace("CUSTPCB ", "NEWPCB  "));
			// Without a refresh, the cached PCB list for this PSB comes back unchanged.
			assertHas(host.post("/ims/list/", "{\"in\":\"CUSTPSB\"}"), "\"pcb\": [\"CUSTPCB\"]");
			// <REFRESHPCBLIST> in args makes list read the edited source again.
			assertHas(host.post("/ims/list/", "{\"in\":\"CUSTPSB\",\"options\":{\"args\":\"<REFRESHPCBLIST>\"}}"), "\"pcb\": [\"NEWPCB\"]");
		} finally {
			Files.writeString(psb, source);
			// Refreshes again after the restore so that later tests see CUSTPCB.
			host.post("/ims/list/", "{\"in\":\"CUSTPSB\",\"options\":{\"args\":\"<REFRESHPCBLIST>\"}}");
		}
	}

	@Test
	public void unsupportedSourceIsRefused() throws Exception {
		// An unknown source is refused with 501 on both read and list, and the message names it.
		assertHas(host.post("/zdata/read/", "{\"source\":\"tape\",\"in\":\"X\"}"), "\"rc\" : 501", "tape source is not supported.");
		assertHas(host.post("/zdata/list/", "{\"source\":\"tape\"}"), "tape source is not supported.");
	}
}
