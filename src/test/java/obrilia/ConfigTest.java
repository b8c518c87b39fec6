package obrilia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Config saved = Config.current;

	private final OptionParser parser = new OptionParser();
	private final BooleanOption flag = parser.addBooleanOption().withNames('p', "print");
	private final FileOption file = parser.addFileOption().withNames('e', "executable");
	private final StringOption name = parser.addStringOption().withName("name").withDefault("gui");

	@After
	public void restoreConfig() {
		Config.options = Config.INSTANCE = Config.current = saved;
	}

	@Test
	public void parseArgsBuildsTheConfigThatEveryReaderSees() throws Exception {
		File home = new File(tmp.getRoot(), "home");
		File exe = tmp.newFile("prog.exe");
		Config.parseArgs(new String[] { "--home", home.getPath(), "-e", exe.getPath(), "--output-dir",
				tmp.getRoot().getPath(), "-i", "--repeatable", "-f", "-c", "allFunctions" });

		Config config = Config.current;
		assertSame(config, Config.options);
		assertSame(config, Config.INSTANCE);
		assertEquals(Command.AllFunctions, config.command);
		assertEquals(new File(tmp.getRoot(), "prog.exe.info"), config.infoFile);
		assertTrue(config.printInfix);
		assertFalse(config.printPrimitiveTypes);
		assertTrue(config.quiet);
		assertTrue(config.foldConstants);
		// The default libraries resolve to the signature files that parseArgs installs in the home.
		File signatures = new File(home, "library_signatures");
		assertEquals(Arrays.asList(new File(signatures, "libc"), new File(signatures, "libpthread"),
				new File(signatures, "libstdc++")), config.libraries);
		assertTrue(new File(home, "DroidSansMonoDotted.ttf").isFile());
	}

	@Test
	public void flagsAndValuesAreSetFromTheArguments() throws OptionException {
		parser.parse(new String[] { "--print", "--name=x", "-e", "-dash", "rest" });

		assertTrue(flag.getValue());
		assertEquals("x", name.getValue());
		// Without "=", the next argument is the value even when it starts with '-'.
		assertEquals(new File("-dash"), file.getValue());
		assertTrue(file.isSet());
		assertArrayEquals(new String[] { "rest" }, parser.getRemainingArgs());
	}

	@Test
	public void absentOptionsKeepTheirDefaults() throws OptionException {
		parser.parse(new String[0]);

		assertFalse(flag.getValue());
		assertFalse(file.isSet());
		assertNull(file.getValue());
		assertEquals("gui", name.getValue());
	}

	@Test
	public void aValueOptionAtTheEndIsMissingItsValue() {
		assertRejected("missing value for option '-e'", "-p", "-e");
	}

	@Test
	public void anUnknownOptionIsRejected() {
		assertRejected("unknown option '--nope'", "-p", "--nope");
	}

	@Test
	public void helpPrintsTheUsageAndEndsTheProcess() throws Exception {
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), ConfigTest.class.getName(), "-h")
				.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		assertEquals(1, process.waitFor());
		assertTrue(output, output.contains("obrilia [options]"));
		assertTrue(output, output.contains("-e/--executable <filename>"));
	}

	/**
	 * Runs Config.parseArgs in a process of its own, for the paths that end the JVM.
	 */
	public static void main(String[] args) {
		Config.parseArgs(args);
	}

	private void assertRejected(String message, String... args) {
		try {
			parser.parse(args);
			fail("parsed " + Arrays.toString(args));
		} catch (OptionException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
