package mfc.tests;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;

/**
 * Base of the host-mode tests: the shared host stand-in and service.
 */
public abstract class HostCase {

	protected static Host host;

	@BeforeClass
	public static void start() throws Exception {
		host = Host.get();
	}

	protected static void assertHas(String reply, String... parts) {
		for (String part : parts) assertTrue(reply, reply.contains(part));
	}

	/** The lines of the target file that the reply names, whose name ends with the extension. */
	protected static List<String> targetLines(String reply, String ext) throws IOException {
		Matcher m = Pattern.compile("\"file\":\"([^\"]+\\" + ext + ")\"").matcher(reply);
		assertTrue(reply, m.find());
		return Files.readAllLines(Path.of(m.group(1)));
	}
}
