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

public class HunkDecompileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Config saved = Config.current;

	@After
	public void restoreConfig() {
		Config.options = Config.INSTANCE = Config.current = saved;
	}

	/**
	 * The 68000 translator restores each line's operands (which drops the line's info) and the entry
	 * block starts with the stack pointer's initial value: add at 0x12 gets through both.
	 */
	@Test
	public void addOfTheHunkProgramIsDecompiled() throws Exception {
		File exe = new File(tmp.getRoot(), "hello.hunk");
		try (InputStream in = HunkDecompileTest.class.getResourceAsStream("/bin/hello.hunk")) {
			Files.copy(in, exe.toPath());
		}
		File out = new File(tmp.getRoot(), "out");
		new CommandLineDriver("-e", exe.getPath(), "-c", "allFunctions", "--output-dir", out.getPath(),
				"--home", new File(tmp.getRoot(), "home").getPath());
		String code = new String(Files.readAllBytes(new File(out, "all_decompiled_source_code.c").toPath()),
				StandardCharsets.UTF_8);
		assertTrue(code, code.contains("// address: 00000012.0"));
		assertFalse(code, code.contains("/ add failed"));
	}
}
