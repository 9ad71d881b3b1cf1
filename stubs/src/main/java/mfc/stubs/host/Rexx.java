package mfc.stubs.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Part of the z/OS host stand-in: REXX run by Regina REXX (the rexx command of Debian's
 * regina-rexx), its SAY lines as output and its exit value as return code.
 */
public class Rexx {

	public static Tso.Result run(String source, String args) throws IOException {
		Path file = Files.createTempFile("zzi", ".rexx");
		Path out = Files.createTempFile("zzi", ".out");
		try {
			Files.writeString(file, source, StandardCharsets.ISO_8859_1);
			List<String> cmd = new ArrayList<>(List.of("rexx", file.toString()));
			if (!args.isEmpty()) cmd.add(args);
			Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
			p.getOutputStream().close();
			if (!p.waitFor(30, TimeUnit.SECONDS)) {
				p.destroyForcibly().waitFor();
				return new Tso.Result(new ArrayList<>(List.of("REXX EXEC ENDED: TIME LIMIT EXCEEDED")), 12);
			}
			return new Tso.Result(new ArrayList<>(Files.readAllLines(out, StandardCharsets.ISO_8859_1)), p.exitValue());
		} catch (InterruptedException e) {
			throw new IOException(e);
		} finally {
			Files.deleteIfExists(file);
			Files.deleteIfExists(out);
		}
	}
}
