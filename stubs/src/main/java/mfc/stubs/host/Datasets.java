package mfc.stubs.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Part of the z/OS host stand-in: its data sets, each a file in the data folder, a partitioned
 * data set a folder of members. The VSAM catalog is the folder's .catalog file, a line per
 * cluster: NAME=TYPE,key offset,key length,record length (TYPE KSDS or ESDS); the cluster's
 * records are the lines of its file.
 */
public class Datasets {

	public final Path dir;

	public Datasets(Path dir) {
		this.dir = dir;
	}

	/** A name as TSO reads it: 'A.B' as it is, A.B with the user's prefix; upper case. */
	public static String resolve(String name, String user) {
		String n = name.trim();
		if (n.startsWith("'") && n.endsWith("'") && n.length() > 1)
			return n.substring(1, n.length() - 1).toUpperCase(Locale.ENGLISH);
		return (user + "." + n).toUpperCase(Locale.ENGLISH);
	}

	/** The file of a data set, or of a member for A.B(MEM). */
	public Path path(String dsn) {
		int open = dsn.indexOf('(');
		if (open > 0 && dsn.endsWith(")"))
			return dir.resolve(dsn.substring(0, open)).resolve(dsn.substring(open + 1, dsn.length() - 1));
		return dir.resolve(dsn);
	}

	public boolean exists(String dsn) {
		return Files.exists(path(dsn));
	}

	public boolean isPds(String dsn) {
		return Files.isDirectory(path(dsn));
	}

	public List<String> read(String dsn) throws IOException {
		return Files.readAllLines(path(dsn), StandardCharsets.UTF_8);
	}

	public void write(String dsn, List<String> records) throws IOException {
		Files.write(path(dsn), records, StandardCharsets.UTF_8);
	}

	public void delete(String dsn) throws IOException {
		Path p = path(dsn);
		if (Files.isDirectory(p)) {
			try (Stream<Path> members = Files.list(p)) {
				for (Path m : (Iterable<Path>) members::iterator) Files.delete(m);
			}
		}
		Files.delete(p);
		Properties cat = catalog();
		if (cat.remove(dsn) != null) saveCatalog(cat);
	}

	/** A new data set like another: a folder for a PDS, an empty file otherwise. */
	public void createLike(String dsn, String like) throws IOException {
		if (isPds(like)) Files.createDirectory(path(dsn));
		else Files.createFile(path(dsn));
	}

	public List<String> members(String dsn) throws IOException {
		try (Stream<Path> s = Files.list(path(dsn))) {
			return s.map(p -> p.getFileName().toString()).sorted().toList();
		}
	}

	/** The data set names at a level: the name itself and those below it. */
	public List<String> level(String level) throws IOException {
		String lv = level.toUpperCase(Locale.ENGLISH);
		TreeSet<String> names = new TreeSet<>();
		try (Stream<Path> s = Files.list(dir)) {
			s.map(p -> p.getFileName().toString())
					.filter(n -> !n.startsWith(".") && (n.equals(lv) || n.startsWith(lv + ".")))
					.forEach(names::add);
		}
		return new ArrayList<>(names);
	}

	public Properties catalog() throws IOException {
		Properties cat = new Properties();
		Path p = dir.resolve(".catalog");
		if (Files.exists(p)) try (InputStream in = Files.newInputStream(p)) {
			cat.load(in);
		}
		return cat;
	}

	private void saveCatalog(Properties cat) throws IOException {
		try (OutputStream out = Files.newOutputStream(dir.resolve(".catalog"))) {
			cat.store(out, null);
		}
	}

	/** The catalog entry of a VSAM cluster (type, key offset, key length, record length), or null. */
	public String[] vsam(String dsn) throws IOException {
		String entry = catalog().getProperty(dsn);
		return entry == null ? null : entry.split(",");
	}
}
