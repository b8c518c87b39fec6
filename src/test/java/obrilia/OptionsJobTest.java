package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;

/**
 * The function selections and the output options of the command line, each seen through
 * CommandLineDriver on a copy of an input in a temporary folder.
 */
public class OptionsJobTest {

	@Rule
	public JobRun job = new JobRun();

	@Test
	public void mostFunctionsLeavesTheCrtFunctionsOut() throws IOException {
		job.run("hello_x86.elf", "mostFunctions");
		assertEquals("0804806e.0: main\n0804807f.0: add\n", job.read("symbol_table.txt"));
	}

	@Test
	public void activeOrMostFunctionsTakesMostFunctionsWithoutActiveOnes() throws IOException {
		job.run("hello_x86.elf", "activeOrMostFunctions");
		assertEquals("0804806e.0: main\n0804807f.0: add\n", job.read("symbol_table.txt"));
	}

	@Test
	public void theInfoOptionNamesTheInfoFile() throws IOException {
		Files.write(job.file("other.info").toPath(), "[activeFunctions]\n0x401000\n".getBytes(StandardCharsets.UTF_8));
		job.run("hello_pe.exe", "activeFunctions", "--info", job.file("other.info").getPath());
		assertEquals("00401000.0: _add\n", job.read("symbol_table.txt"));
		assertFalse(job.file("hello_pe.exe.info").exists());
	}

	@Test
	public void printOptionsChangeTheExpressions() throws IOException {
		job.run("hello_pe.exe", "_add", "-i", "--hide-addresses");
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains("return ARG_0 + ARG_1;"));
		assertFalse(source, source.contains("// address:"));
		job.run("hello_pe.exe", "_add", "-p");
		source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains("return ADD(ARG_0.l, ARG_1.l).l;"));
	}

	@Test
	public void anUnknownFileCanBeTakenAsComProgram() throws IOException {
		job.run("unknown.bin", "0x100", "--treat-unknown-files-as-ms-dos-com");
		// mov ah,2; mov dl,'?'; int 21h: the service number reaches the DOS call.
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains("F_CALL(_obrilia_ia32_unknown_msdos_interrupt, 260, 33, 0, 2, 0x200);"));
	}

	@Test
	public void aLibraryThatIsNotThereIsRefused() throws IOException {
		try {
			job.run("hello_pe.exe", "_add", "--load-libs", "nonexist");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to locate the library named 'nonexist'"));
		}
	}
}
