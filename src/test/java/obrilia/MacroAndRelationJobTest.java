package obrilia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The builtins that the x86 macro lines name, seen through CommandLineDriver on a copy of the
 * input in a temporary folder.
 */
public class MacroAndRelationJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Config saved = Config.current;

	@After
	public void restoreConfig() {
		Config.options = Config.INSTANCE = Config.current = saved;
	}

	/**
	 * The COM program's two int 21h calls expand to a check of every DOS service and a fallback
	 * macro; each of those lines lowers to a call of a known builtin, none to a MissingStmt.
	 */
	@Test
	public void dosServiceLinesOfTheComProgramAllLowerToCalls() throws IOException {
		File exe = new File(tmp.getRoot(), "hello.com");
		try (InputStream in = getClass().getResourceAsStream("/bin/hello.com")) {
			Files.copy(in, exe.toPath());
		}
		File out = new File(tmp.getRoot(), "out");
		new CommandLineDriver("-e", exe.getPath(), "-c", "testParser", "--output-dir", out.getPath(), "--home",
				new File(tmp.getRoot(), "home").getPath());
		String log = new String(Files.readAllBytes(new File(out, "obrilia_log.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("Parsed the asm lines without a problem."));
		assertFalse(log, log.contains("Do not understand"));
	}
}
