package obrilia;

import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;

/**
 * The bodies that the decompiling job writes, through CommandLineDriver on a copy of an input in a
 * temporary folder.
 */
public class DecompiledBodyTest {

	@Rule
	public JobRun job = new JobRun();

	/** Decompiles all functions of a copy of the input and returns the source written. */
	private String decompileAll(String input) throws IOException {
		job.run(input, "allFunctions");
		return job.read("all_decompiled_source_code.c");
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
