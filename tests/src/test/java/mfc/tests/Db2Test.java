/*
 * Exercises the /db2/ list, sql, read and pipe jobs, and /zdata/read/ with source db2, through the
 * shared service configured for the host stub's sample database. The database copy lasts for the
 * whole run, so tables created here, SAMPLE.PROJ and SAMPLE.SESSTEMP, stay for the tests that
 * follow. Replies are checked as substrings of their JSON through assertHas, and file output is
 * read back through targetLines.
 */
package mfc.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

/**
 * DB2 list, SQL, read and pipe jobs against the host stand-in's database.
 */
public class Db2Test extends HostCase {

	@Test
	public void listTablesByPatternAndColumnsOfATable() throws Exception {
		// Without a rowcountcall option, ROWCOUNT comes back as -1.0 instead of a count.
		assertHas(host.post("/db2/list/", "{}"), "{\"CREATOR\":\"SAMPLE\",\"NAME\":\"DEPT\",\"TYPE\":\"T\",\"COLCOUNT\":3,\"ROWCOUNT\":-1.0}");
		// The prefix is a creator.name pattern in which % matches any run of characters, so
		// SAMP%.EMP% picks EMP and EMP_RESUME but not DEPT.
		String emp = host.post("/db2/list/", "{\"filter\":{\"prefix\":\"SAMP%.EMP%\"}}");
		assertHas(emp, "\"NAME\":\"EMP\"", "\"NAME\":\"EMP_RESUME\"");
		assertTrue(emp, !emp.contains("\"NAME\":\"DEPT\""));
		// A prefix with no dot is still accepted and matches the tables of that creator.
		assertHas(host.post("/db2/list/", "{\"filter\":{\"prefix\":\"SAMPLE\"}}"), "\"NAME\":\"DEPT\"");
		// With in naming one table, list answers its columns instead of tables; CCSID is 0 for the
		// decimal column and 1208 for the character one.
		assertHas(host.post("/db2/list/", "{\"in\":\"SAMPLE.EMP\"}"),
				"{\"NAME\":\"SALARY\",\"COLTYPE\":\"DECIMAL\",\"LENGTH\":9,\"SCALE\":2,\"CCSID\":0,\"NULLS\":\"Y\"}",
				"{\"NAME\":\"EMPNO\",\"COLTYPE\":\"CHAR\",\"LENGTH\":6,\"SCALE\":0,\"CCSID\":1208,\"NULLS\":\"N\"}");
		// in must have the form creator.table; a name with no dot is refused, and the message
		// names it.
		assertHas(host.post("/db2/list/", "{\"in\":\"NODOT\"}"), "\"message\":[\"Invalid table: NODOT\"]");
	}

	@Test
	public void listWithRowCounts() throws Exception {
		// rowcountcall 1 and 2 both give real counts: 4 rows in EMP and 2 in EMP_RESUME.
		assertHas(host.post("/db2/list/", "{\"filter\":{\"prefix\":\"SAMPLE.EMP\"},\"options\":{\"rowcountcall\":1}}"),
				"\"NAME\":\"EMP\",\"TYPE\":\"T\",\"COLCOUNT\":7,\"ROWCOUNT\":4}");
		assertHas(host.post("/db2/list/", "{\"filter\":{\"prefix\":\"SAMPLE.EMP_RESUME\"},\"options\":{\"rowcountcall\":2}}"),
				"\"NAME\":\"EMP_RESUME\",\"TYPE\":\"T\",\"COLCOUNT\":2,\"ROWCOUNT\":2}");
	}

	@Test
	public void sqlSelectStopsAtMaxlines() throws Exception {
		// maxlines is sent as a string; with 2, the reply keeps the first two rows in EMPNO order,
		// reports that the rest were discarded and sets more to true.
		String reply = host.post("/db2/sql/", "{\"sql\":\"SELECT EMPNO, SALARY, EDLEVEL FROM SAMPLE.EMP ORDER BY EMPNO\",\"maxlines\":\"2\"}");
		assertHas(reply, "\"row\":[{\"EMPNO\":\"000010\",\"SALARY\":52750.00,\"EDLEVEL\":18},{\"EMPNO\":\"000020\",\"SALARY\":41250.00,\"EDLEVEL\":18}]",
				"MAXLINES=2 exceeded. Subsequent rows discarded", "\"more\":true");
	}

	@Test
	public void sqlCreateInsertThenSelectAndList() throws Exception {
		// Statements separated by semicolons run in one request, and each gets its own entry in
		// sqlresp.
		String reply = host.post("/db2/sql/", "{\"sql\":\"CREATE TABLE SAMPLE.PROJ (PROJNO CHAR(4) NOT NULL, PRSTAFF INTEGER); "
				+ "INSERT INTO SAMPLE.PROJ VALUES ('P001', 3); SELECT PROJNO, PRSTAFF FROM SAMPLE.PROJ\"}");
		assertHas(reply, "\"sqlresp\":[{\"sql\":\"CREATE TABLE", "\"message\":[\"1 ROW(S) AFFECTED\"]",
				"\"row\":[{\"PROJNO\":\"P001\",\"PRSTAFF\":3}]");
		// The new table shows up in list at once; its INTEGER column reports length 4.
		assertHas(host.post("/db2/list/", "{\"in\":\"SAMPLE.PROJ\"}"), "{\"NAME\":\"PRSTAFF\",\"COLTYPE\":\"INTEGER\",\"LENGTH\":4");
	}

	@Test
	public void sqlErrorsAnswerTheirSqlcode() throws Exception {
		// A missing table gives -204 in both the message text and the sqlcode field; an ssid in
		// the request takes the place of the configured one, and an unknown one gives -923.
		assertHas(host.post("/db2/sql/", "{\"sql\":\"SELECT * FROM SAMPLE.NOSUCH\"}"), "SQLCODE = -204,", "\"sqlcode\":-204");
		assertHas(host.post("/db2/sql/", "{\"sql\":\"SELECT * FROM SAMPLE.DEPT\",\"ssid\":\"DB2X\"}"), "DB2 SUBSYSTEM DB2X IS NOT DEFINED", "\"sqlcode\":-923");
	}

	@Test
	public void readRowsWithColumnsFilterAndClob() throws Exception {
		// Rows come back as arrays in column order, with values trimmed, so C01's blank LOCATION
		// is an empty string.
		assertHas(host.post("/db2/read/", "{\"in\":\"SAMPLE.DEPT\"}"),
				"{\"title\":\"DEPTNAME\",\"type\":\"VARCHAR\",\"nullable\":false,\"length\":36",
				"\"row\":[[\"A00\",\"HEAD OFFICE\",\"LONDON\"], [\"B01\",\"PLANNING\",\"PARIS\"], [\"C01\",\"INFORMATION CENTER\",\"\"]]",
				"\"sqlcode\":0", "UNLOAD COMPLETE. Unloaded 3 rows.");
		// With columns limiting the output and the sql filter adding where, order and fetchfirst,
		// this gives the single highest salary in B01. SALARY comes back as a string here, unlike
		// the number in the sql job.
		assertHas(host.post("/zdata/read/", "{\"source\":\"db2\",\"in\":\"SAMPLE.EMP\",\"format\":{\"columns\":[\"LASTNAME\",\"SALARY\"]},"
				+ "\"filter\":{\"sql\":{\"where\":\"WORKDEPT = 'B01'\",\"order\":\"SALARY DESC\",\"fetchfirst\":1}}}"),
				"\"row\":[[\"THOMPSON\",\"41250.00\"]]");
		// CLOB column values come back inline as text.
		assertHas(host.post("/db2/read/", "{\"in\":\"SAMPLE.EMP_RESUME\"}"),
				"\"row\":[[\"000010\",\"Christine Haas joined in 1995 and heads the office.\"],[\"000030\",\"Sally Kwan runs the information center.\"]]");
		// the service deletes the LOB data sets without waiting for the host's answer
		boolean deleted = false;
		// Polls up to 50 times, 100 ms apart, about five seconds in all. The sleep sits in the
		// update clause, so it also runs after the check that succeeds.
		for (int i = 0; i < 50 && !deleted; i++, Thread.sleep(100)) {
			// Files.list holds the directory open until closed, hence try-with-resources; only
			// names containing .LOB. count.
			try (var files = Files.list(host.data)) {
				deleted = files.noneMatch(p -> p.getFileName().toString().contains(".LOB."));
			}
		}
		assertTrue("LOB data sets are deleted", deleted);
	}

	@Test
	public void readToCsvWithHeader() throws Exception {
		Path folder = Files.createTempDirectory("csv");
		String reply = host.post("/db2/read/", "{\"in\":\"SAMPLE.DEPT\",\"format\":{\"columns\":[\"DEPTNO\",\"LOCATION\"]},\"out\":{\"target\":{\"folder\":\"" + folder + "\"}}}");
		// The CSV starts with a header of column names and quotes each value with its padding
		// kept, so C01's blank LOCATION shows as a quoted space.
		assertEquals(List.of("DEPTNO,LOCATION", "\"A00 \",\"LONDON \"", "\"B01 \",\"PARIS \"", "\"C01 \",\" \""),
				targetLines(reply, ".csv"));
	}

	@Test
	public void readMissingTableAnswersItsMessage() throws Exception {
		// A table that does not exist answers sqlcode 100 on read, not the -204 that the sql job
		// gives.
		assertHas(host.post("/db2/read/", "{\"in\":\"SAMPLE.NOSUCH\"}"), "\"sqlcode\":100,\"message\":[\"DSNT404I SQLCODE = 100, NOT FOUND");
		assertHas(host.post("/db2/read/", "{}"), "Input Db2 table required.");
		// A temporary table has columns but no rows, so read answers its column title, an empty
		// row array and a count of 0.
		host.post("/db2/sql/", "{\"sql\":\"CREATE GLOBAL TEMPORARY TABLE SAMPLE.SESSTEMP (ID INTEGER)\"}");
		assertHas(host.post("/db2/read/", "{\"in\":\"SAMPLE.SESSTEMP\"}"), "\"title\":\"ID\"", "\"row\":[]", "Unloaded 0 rows.");
	}

	@Test
	public void pipeReadsTwoTables() throws Exception {
		// Both requests run in one job and get one sqlresp entry each: one DEPT row for A00 and
		// the two highest EMPNO rows of EMP.
		assertHas(host.post("/db2/pipe/", "{\"requests\":[{\"in\":\"SAMPLE.DEPT\",\"filter\":{\"sql\":{\"where\":\"DEPTNO = 'A00'\"}}},"
				+ "{\"in\":\"SAMPLE.EMP\",\"format\":{\"columns\":[\"EMPNO\",\"LASTNAME\"]},\"filter\":{\"sql\":{\"order\":\"EMPNO DESC\",\"fetchfirst\":2}}}]}"),
				"\"sqlresp\":[{\"table\":\"SAMPLE.DEPT\"", "\"row\":[[\"A00\",\"HEAD OFFICE\",\"LONDON\"]]",
				"{\"table\":\"SAMPLE.EMP\"", "\"row\":[[\"000050\",\"GEYER\"], [\"000030\",\"KWAN\"]]", "Unloaded 3 rows.");
	}
}
