package obrilia;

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
 * The bodies that the decompiling job writes, through CommandLineDriver on a copy of an input in a
 * temporary folder.
 */
public class DecompiledBodyTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Config saved = Config.current;

	@After
	public void restoreConfig() {
		Config.options = Config.INSTANCE = Config.current = saved;
	}

	/** Decompiles all functions of a copy of the input and returns the source written. */
	private String decompileAll(String input) throws IOException {
		File exe = new File(tmp.getRoot(), input);
		try (InputStream in = DecompiledBodyTest.class.getResourceAsStream("/bin/" + input)) {
			Files.copy(in, exe.toPath());
		}
		File out = new File(tmp.getRoot(), "out");
		new CommandLineDriver("-e", exe.getPath(), "-c", "allFunctions", "--output-dir", out.getPath(),
				"--home", new File(tmp.getRoot(), "home").getPath());
		return new String(Files.readAllBytes(new File(out, "all_decompiled_source_code.c").toPath()),
				StandardCharsets.UTF_8);
	}

	/**
	 * add of the i386 ELF program has no signature: its result goes out in eax and its two
	 * parameters are found on the stack, so it returns their sum.
	 */
	@Test
	public void addOfTheX86ElfProgramReturnsTheSumOfItsParameters() throws Exception {
		String code = decompileAll("hello_x86.elf");
		assertTrue(code, code.contains("d4 add(d4 ARG_0, d4 ARG_1)\n{\n  return ADD(ARG_0, ARG_1);\n}"));
	}

	/** add of the AArch64 ELF program reads w0 and w1 before writing them: they are its parameters. */
	@Test
	public void theRegistersThatAddReadsAreItsParameters() throws Exception {
		String code = decompileAll("hello_arm64.elf");
		assertTrue(code, code.contains("d8 add(d4 ARG_1, d4 ARG_2)\n"));
	}
}
