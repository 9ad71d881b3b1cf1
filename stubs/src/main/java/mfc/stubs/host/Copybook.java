package mfc.stubs.host;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the z/OS host stand-in: a COBOL copybook's PIC X and PIC 9 fields, read from the
 * libraries allocated to COPYBPDS, splitting a record into its fields.
 */
public class Copybook {

	private static final Pattern FIELD = Pattern.compile("\\s+([A-Z0-9-]+)\\s+PIC\\s+([X9]+)(?:\\((\\d+)\\))?", Pattern.CASE_INSENSITIVE);

	record Field(String name, boolean numeric, int length) {
	}

	final List<Field> fields = new ArrayList<>();

	/** The member from the first COPYBPDS library that has it, or null. */
	static Copybook find(HostStub host, String member) throws IOException {
		for (String lib : host.allocations.getOrDefault("COPYBPDS", List.of())) {
			String dsn = lib + "(" + member.toUpperCase(Locale.ENGLISH) + ")";
			if (host.data.exists(dsn)) {
				Copybook cb = new Copybook();
				for (String line : host.data.read(dsn)) {
					Matcher m = FIELD.matcher(line);
					if (!m.find()) continue;
					String pic = m.group(2).toUpperCase(Locale.ENGLISH);
					int len = m.group(3) != null ? Integer.parseInt(m.group(3)) + pic.length() - 1 : pic.length();
					cb.fields.add(new Field(m.group(1).toUpperCase(Locale.ENGLISH), pic.charAt(0) == '9', len));
				}
				return cb;
			}
		}
		return null;
	}

	/** The record's fields by name; with typed, PIC 9 fields as numbers. */
	Map<String, Object> split(String record, boolean typed) {
		Map<String, Object> out = new LinkedHashMap<>();
		int pos = 0;
		for (Field f : fields) {
			String v = pos >= record.length() ? "" : record.substring(pos, Math.min(record.length(), pos + f.length()));
			pos += f.length();
			if (f.numeric() && typed && v.trim().matches("\\d+")) out.put(f.name(), Long.parseLong(v.trim()));
			else out.put(f.name(), v);
		}
		return out;
	}
}
