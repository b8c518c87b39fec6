package obrilia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Region structuring as the decompiling job runs it, through CommandLineDriver on a copy of the COM
 * program in a temporary folder.
 */
public class RegionJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Config saved = Config.current;

	@After
	public void restoreConfig() {
		Config.options = Config.INSTANCE = Config.current = saved;
	}

	/**
	 * The entry's two int 21h dispatch chains become if-else regions joined again before the exit,
	 * so the function gets a body: the call of add16 and both DOS calls.
	 */
	@Test
	public void entryOfTheComProgramIsStructured() throws Exception {
		File exe = new File(tmp.getRoot(), "hello.com");
		try (InputStream in = RegionJobTest.class.getResourceAsStream("/bin/hello.com")) {
			Files.copy(in, exe.toPath());
		}
		File out = new File(tmp.getRoot(), "out");
		new CommandLineDriver("-e", exe.getPath(), "-c", "0x100", "--output-dir", out.getPath(),
				"--home", new File(tmp.getRoot(), "home").getPath());
		String code = new String(Files.readAllBytes(new File(out, "all_decompiled_source_code.c").toPath()),
				StandardCharsets.UTF_8);
		int start = code.indexOf("F_0x00000100(void)\n{\n");
		assertTrue(code, start >= 0);
		String body = code.substring(start, code.indexOf("\n}\n", start));
		assertTrue(body, body.contains("F_CALL(F_0x00000116)"));
		// ah = 02h has no entry in InterruptSignatures, so the first int 21h stays an unknown one.
		assertTrue(body, body.contains("F_CALL(_obrilia_ia32_unknown_msdos_interrupt, 271, 33"));
		assertTrue(body, body.contains("F_CALL(terminateWithReturnCode"));
		// ah = 4Ch is known at the second int 21h, so its dispatch compares fold away.
		assertFalse(body, body.contains("CMP(NARROW(USHR(19456"));
	}
}
