package mfc.stubs.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Part of the z/OS host stand-in: DB2, an embedded H2 database in its DB2 mode. The catalog views
 * SYSIBM.SYSTABLES and SYSIBM.SYSCOLUMNS are computed from H2's INFORMATION_SCHEMA, and the DB2
 * built-ins that H2 lacks or reads otherwise (CHAR of any value, HEX, CLOB, BLOB) are defined
 * here. The sample tables come from the data folder's .db2 folder: tables.sql, and a CSV file of
 * rows per table (CREATOR.NAME.csv, a header line of column names).
 */
public class Db2 {

	static final String URL = "jdbc:h2:mem:db2%d;DB_CLOSE_DELAY=-1;MODE=DB2;BUILTIN_ALIAS_OVERRIDE=TRUE";
	private static int instances;

	private final String url;
	private final HostStub host;

	public Db2(HostStub host) throws Exception {
		this.host = host;
		Path dataDir = host.data.dir;
		synchronized (Db2.class) {
			url = String.format(URL, ++instances);
		}
		try (Connection c = connect(); Statement st = c.createStatement()) {
			for (String fn : new String[] {"CHAR", "HEX", "CLOB", "BLOB"})
				st.execute("CREATE ALIAS " + fn + " FOR \"" + Db2.class.getName() + "." + fn.toLowerCase(Locale.ENGLISH) + "Of\"");
			st.execute("CREATE SCHEMA SYSIBM");
			st.execute("CREATE VIEW SYSIBM.SYSCOLUMNS AS SELECT COLUMN_NAME AS NAME, TABLE_SCHEMA AS TBCREATOR, TABLE_NAME AS TBNAME, "
					+ "ORDINAL_POSITION AS COLNO, " + COLTYPE + " AS COLTYPE, " + LENGTH + " AS LENGTH, "
					+ "CAST(COALESCE(NUMERIC_SCALE, 0) AS INTEGER) AS SCALE, "
					+ "CASE WHEN DATA_TYPE LIKE 'CHARACTER%' THEN 1208 ELSE 0 END AS CCSID, "
					+ "CASE IS_NULLABLE WHEN 'YES' THEN 'Y' ELSE 'N' END AS NULLS "
					+ "FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'SYSIBM')");
			// CARDF and SPACEF are fixed at -1 here whatever the table holds. DB2 reports -1 only
			// while no statistics have been collected for the object, and fills them in once they
			// have been.
			st.execute("CREATE VIEW SYSIBM.SYSTABLES AS SELECT T.TABLE_SCHEMA AS CREATOR, T.TABLE_NAME AS NAME, "
					+ "CASE T.TABLE_TYPE WHEN 'VIEW' THEN 'V' WHEN 'GLOBAL TEMPORARY' THEN 'G' ELSE 'T' END AS TYPE, "
					+ "(SELECT COUNT(*) FROM SYSIBM.SYSCOLUMNS C WHERE C.TBCREATOR = T.TABLE_SCHEMA AND C.TBNAME = T.TABLE_NAME) AS COLCOUNT, "
					+ "(SELECT SUM(C.LENGTH) FROM SYSIBM.SYSCOLUMNS C WHERE C.TBCREATOR = T.TABLE_SCHEMA AND C.TBNAME = T.TABLE_NAME) AS RECLENGTH, "
					+ "CAST(-1 AS DOUBLE) AS CARDF, CAST(-1 AS DOUBLE) AS SPACEF "
					+ "FROM INFORMATION_SCHEMA.TABLES T WHERE T.TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'SYSIBM')");
			Path db2 = dataDir.resolve(".db2");
			if (Files.exists(db2.resolve("tables.sql"))) load(c, db2);
		}
	}

	private static final String COLTYPE = "CASE DATA_TYPE WHEN 'CHARACTER' THEN 'CHAR' WHEN 'CHARACTER VARYING' THEN 'VARCHAR' "
			+ "WHEN 'CHARACTER LARGE OBJECT' THEN 'CLOB' WHEN 'BINARY LARGE OBJECT' THEN 'BLOB' WHEN 'BINARY VARYING' THEN 'VARBIN' "
			+ "WHEN 'NUMERIC' THEN 'DECIMAL' WHEN 'DOUBLE PRECISION' THEN 'FLOAT' WHEN 'TIMESTAMP' THEN 'TIMESTMP' ELSE DATA_TYPE END";
	private static final String LENGTH = "CAST(CASE WHEN DATA_TYPE IN ('INTEGER', 'DATE') THEN 4 WHEN DATA_TYPE = 'SMALLINT' THEN 2 "
			+ "WHEN DATA_TYPE IN ('BIGINT', 'DOUBLE PRECISION') THEN 8 WHEN DATA_TYPE = 'TIME' THEN 3 WHEN DATA_TYPE = 'TIMESTAMP' THEN 10 "
			+ "WHEN DATA_TYPE IN ('NUMERIC', 'DECIMAL') THEN NUMERIC_PRECISION ELSE COALESCE(CHARACTER_MAXIMUM_LENGTH, 0) END AS BIGINT)";

	/** The DDL of tables.sql, then each table's CSV rows inserted with parameters. */
	private static void load(Connection c, Path db2) throws IOException, SQLException {
		try (Statement st = c.createStatement()) {
			for (String ddl : Files.readString(db2.resolve("tables.sql")).split(";"))
				if (!ddl.isBlank()) st.execute(ddl);
		}
		try (Stream<Path> files = Files.list(db2)) {
			for (Path csv : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".csv")).sorted()::iterator) {
				List<String> lines = Files.readAllLines(csv, StandardCharsets.UTF_8);
				String table = csv.getFileName().toString().replaceAll("\\.csv$", "");
				String[] cols = lines.get(0).split(",");
				String sql = "INSERT INTO " + table + " (" + lines.get(0) + ") VALUES (" + "?,".repeat(cols.length - 1) + "?)";
				try (PreparedStatement ps = c.prepareStatement(sql)) {
					for (String line : lines.subList(1, lines.size())) {
						String[] vals = line.split(",", -1);
						for (int i = 0; i < cols.length; i++) ps.setString(i + 1, vals[i].isEmpty() ? null : vals[i]);
						ps.executeUpdate();
					}
				}
			}
		}
	}

	public Connection connect() throws SQLException {
		return DriverManager.getConnection(url, "SA", "");
	}

	// DB2 built-ins as H2 functions

	public static String charOf(String value) {
		// The argument comes back as H2 converted it to text, a varying-length string. DB2's CHAR
		// gives a fixed-length CHAR instead, and its form with a second length argument has no
		// counterpart in this one-parameter alias.
		return value;
	}

	public static String hexOf(String value) {
		// The result is the hex of the value's UTF-8 text, so HEX(1) gives "31". DB2 gives the hex
		// of the internal form instead, which is "00000001" for an INTEGER 1.
		return value == null ? null : HexFormat.of().withUpperCase().formatHex(value.getBytes(StandardCharsets.UTF_8));
	}

	public static String clobOf(String value) {
		return value;
	}

	public static byte[] blobOf(String value) {
		return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
	}

	/** A column value as text, a LOB read whole. */
	static String text(Object value) throws SQLException {
		if (value instanceof Clob clob) return clob.getSubString(1, (int) clob.length());
		if (value instanceof Blob blob) return new String(bytes(blob), StandardCharsets.UTF_8);
		return value == null ? null : value instanceof byte[] b ? new String(b, StandardCharsets.UTF_8) : value.toString();
	}

	static byte[] bytes(Object value) throws SQLException {
		if (value instanceof Blob blob) return blob.getBytes(1, (int) blob.length());
		return value instanceof byte[] b ? b : text(value).getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * One EXECSQL request on the connection's session: connect, a statement, or "." to
	 * disconnect. Answers the reply body.
	 */
	public String execsql(String rest, HostStub.Session session) throws Exception {
		String text = rest.trim();
		if (text.startsWith("SSID:")) {
			String ssid = text.substring(5).trim();
			if (!ssid.equalsIgnoreCase(host.ssid))
				return "{\"sqlresp\":{\"message\":[\"DSNT408I SQLCODE = -923, ERROR: CONNECTION NOT ESTABLISHED. DB2 SUBSYSTEM " + ssid
						+ " IS NOT DEFINED\"],\"sqlcode\":-923}}\nEXECSQL SSID:" + ssid + " 8";
			if (session.db2 == null) session.db2 = connect();
			return "EXECSQL SSID:" + ssid + " 0";
		}
		if (text.equals(".")) {
			if (session.db2 != null) session.db2.close();
			session.db2 = null;
			return "EXECSQL . 0";
		}
		int maxlines = 0;
		Matcher opts = Pattern.compile("^((?:MAXLINES=\\d*,|ROWTYPE=[^,\\n]*,)+)\\n").matcher(text);
		if (opts.find()) {
			Matcher m = Pattern.compile("MAXLINES=(\\d+)").matcher(opts.group(1));
			if (m.find()) maxlines = Integer.parseInt(m.group(1));
			text = text.substring(opts.end()).trim();
		}
		if (session.db2 == null) session.db2 = connect();
		String verb = text.split("\\s+")[0].toUpperCase(Locale.ENGLISH);
		StringBuilder json = new StringBuilder("{\"sqlresp\":{\"sql\":\"" + HostStub.jsonEscape(text) + "\",");
		int rc = 0;
		try (Statement st = session.db2.createStatement()) {
			if (st.execute(text)) json.append(resultset(st.getResultSet(), maxlines));
			else json.append("\"message\":[\"" + st.getUpdateCount() + " ROW(S) AFFECTED\"],\"sqlcode\":0");
			json.append("}}");
		} catch (SQLException e) {
			rc = 4;
			json.append("\"message\":[\"" + HostStub.jsonEscape(sqlcodeMessage(e)) + "\"],\"sqlcode\":" + sqlcode(e) + "}}");
		}
		return json + "\nEXECSQL " + verb + " " + rc;
	}

	/** The resultset member, with firstrow, lastrow, more, the MAXLINES or not-found message and sqlcode. */
	private static String resultset(ResultSet rs, int maxlines) throws Exception {
		ResultSetMetaData md = rs.getMetaData();
		StringBuilder cols = new StringBuilder();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			if (i > 1) cols.append(',');
			cols.append("{\"title\":\"" + md.getColumnLabel(i) + "\",\"type\":\"" + typeName(md.getColumnType(i)) + "\",\"nullable\":"
					+ (md.isNullable(i) != ResultSetMetaData.columnNoNulls) + ",\"length\":" + md.getPrecision(i) + ",\"ccsid\":"
					+ (isText(md.getColumnType(i)) ? 1208 : 0) + "}");
		}
		StringBuilder rows = new StringBuilder();
		int count = 0;
		boolean more = false;
		while (rs.next()) {
			if (maxlines > 0 && count == maxlines) {
				more = true;
				break;
			}
			if (count++ > 0) rows.append(',');
			rows.append('{');
			for (int i = 1; i <= md.getColumnCount(); i++) {
				if (i > 1) rows.append(',');
				rows.append('"').append(md.getColumnLabel(i)).append("\":").append(jsonValue(rs.getObject(i)));
			}
			rows.append('}');
		}
		return "\"resultset\":[{\"column\":[" + cols + "],\"row\":[" + rows + "]}],"
				+ (more ? "\"message\":[\"MAXLINES=" + maxlines + " exceeded. Subsequent rows discarded\"]," : "")
				+ (count == 0 ? "\"message\":[\"" + NOT_FOUND + "\"]," : "")
				+ "\"firstrow\":" + (count > 0 ? 1 : 0) + ",\"lastrow\":" + count + ",\"more\":" + more + ",\"sqlcode\":" + (count == 0 ? 100 : 0);
	}

	private static String jsonValue(Object v) throws Exception {
		if (v == null) return "null";
		if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof BigDecimal || v instanceof Double
				|| v instanceof Float || v instanceof Boolean)
			return v.toString();
		if (v instanceof byte[] || v instanceof Blob) return "\"" + HexFormat.of().withUpperCase().formatHex(bytes(v)) + "\"";
		return "\"" + HostStub.jsonEscape(text(v)) + "\"";
	}

	private static boolean isText(int type) {
		return type == Types.CHAR || type == Types.VARCHAR || type == Types.CLOB || type == Types.LONGVARCHAR;
	}

	static String typeName(int type) {
		switch (type) {
			case Types.CHAR: return "CHAR";
			case Types.VARCHAR: case Types.LONGVARCHAR: return "VARCHAR";
			case Types.CLOB: return "CLOB";
			case Types.BLOB: return "BLOB";
			case Types.INTEGER: return "INTEGER";
			case Types.SMALLINT: case Types.TINYINT: return "SMALLINT";
			case Types.BIGINT: return "BIGINT";
			case Types.DECIMAL: case Types.NUMERIC: return "DECIMAL";
			case Types.DOUBLE: case Types.FLOAT: return "FLOAT";
			case Types.REAL: return "REAL";
			case Types.DATE: return "DATE";
			case Types.TIME: return "TIME";
			case Types.TIMESTAMP: return "TIMESTMP";
			case Types.BOOLEAN: return "BOOLEAN";
			default: return "VARBIN";
		}
	}

	static final String NOT_FOUND = "DSNT404I SQLCODE = 100, NOT FOUND: ROW NOT FOUND FOR FETCH, UPDATE OR DELETE, OR THE RESULT OF A QUERY IS AN EMPTY TABLE";

	/** DB2's SQLCODE for the common errors. */
	static int sqlcode(SQLException e) {
		switch (e.getErrorCode()) {
			case 42101: case 42111: return -601;   // already exists
			case 42102: case 42103: case 90079: return -204; // undefined name
			case 42122: case 42132: return -206;   // column not found
			case 23505: return -803;               // duplicate key
			case 42000: case 42001: return -104;   // syntax
			case 23502: return -407;               // null into not null
			// An H2 error code with no mapping above becomes a negative of its last three digits,
			// for example 90026 gives -26. That is not the SQLCODE DB2 would report for the same
			// error.
			default: return -1 * Math.max(1, e.getErrorCode() % 1000);
		}
	}

	static String sqlcodeMessage(SQLException e) {
		String msg = e.getMessage().split("\n")[0].replace(';', ' ');
		return "DSNT408I SQLCODE = " + sqlcode(e) + ", ERROR: " + msg;
	}

	// Unloads run for the unload scripts

	/**
	 * Runs each statement and writes one record per row, the selected values run together, into
	 * the output data sets; a LOB value goes to a data set of its own under the LOB prefix (a 4-byte
	 * record descriptor word, then the data) whose quoted-form name stands in the row. Answers the
	 * rows unloaded, or throws the SQL error.
	 */
	public int unload(List<String> statements, List<String> outDsns, String lobPrefix) throws Exception {
		int total = 0, lobs = 0;
		try (Connection c = connect(); Statement st = c.createStatement()) {
			for (int s = 0; s < statements.size(); s++) {
				List<String> records = new ArrayList<>();
				try (ResultSet rs = st.executeQuery(statements.get(s))) {
					ResultSetMetaData md = rs.getMetaData();
					while (rs.next()) {
						StringBuilder rec = new StringBuilder();
						for (int i = 1; i <= md.getColumnCount(); i++) {
							int type = md.getColumnType(i);
							Object v = rs.getObject(i);
							if ((type == Types.CLOB || type == Types.BLOB) && v != null) {
								String lobDsn = String.format("%s.Q%07d", lobPrefix, ++lobs);
								byte[] bytes = bytes(v);
								byte[] out = new byte[bytes.length + 4];
								int len = bytes.length + 4;
								out[0] = (byte) (len >> 8);
								out[1] = (byte) len;
								System.arraycopy(bytes, 0, out, 4, bytes.length);
								Files.write(host.data.path(lobDsn), out);
								rec.append(lobDsn);
							} else if (v != null) rec.append(text(v));
						}
						records.add(rec.toString());
					}
				}
				host.data.write(outDsns.get(s), records);
				total += records.size();
			}
		}
		return total;
	}
}
