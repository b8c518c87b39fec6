package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;

/**
 * Decompiling the 32-bit x86 programs under src/test/resources/bin (ELF, PE, LE) through
 * CommandLineDriver, each copied into a temporary folder so the info file lands there.
 */
public class X86JobTest {

	@Rule
	public JobRun job = new JobRun();

	/** The ELF symbol names add; its two cdecl arguments on the stack become its parameters. */
	@Test
	public void elfFunctionIsFoundByItsSymbolName() throws IOException {
		job.run("hello_x86.elf", "add");
		assertEquals("0804807f.0: add\n", job.read("symbol_table.txt"));
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains(" add(d4 ARG_0, d4 ARG_1)\n{\n  return ADD(ARG_0, ARG_1);\n}"));
	}

	/** "int 0x80" becomes the calls of the Linux system call builtins: exit(main()) here. */
	@Test
	public void linuxSystemCallOfTheElfEntryIsLifted() throws IOException {
		job.run("hello_x86.elf", "_start");
		assertEquals("08048060.0: _start\n", job.read("symbol_table.txt"));
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains("  a = F_CALL(main);\n"
				+ "  b = F_CALL(_obrilia_ia32_linux_32_interrupt_returns, 1);\n"
				+ "  (void) F_CALL(_obrilia_ia32_linux_32_interrupt, 1, a, "));
	}

	/**
	 * The PE's COFF symbol names the function at the address given. Its second operand is read
	 * through ebp in "add eax,[ebp+8]" while eax holds a load: ebp's value still reaches the address.
	 */
	@Test
	public void peFunctionIsFoundByItsAddress() throws IOException {
		job.run("hello_pe.exe", "0x401000");
		assertEquals("00401000.0: _add\n", job.read("symbol_table.txt"));
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains(" _add(d4 ARG_0, d4 ARG_1)\n{\n"));
		assertTrue(source, source.contains("  return ADD(ARG_0, ARG_1);\n}"));
	}

	/**
	 * x86-64: add's "lea eax,[rdi+rsi]" sums its register inputs (with ds's base, as every lea has),
	 * the 32-bit result zero-extended to rax, and main's
	 * "syscall" passes it, the result of the call, to the Linux exit call (60).
	 */
	@Test
	public void elf64FunctionsAreDecompiled() throws IOException {
		job.run("hello_x86_64.elf", "allFunctions");
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains(" add(void)\n{\n  return WIDEN(NARROW(ADD(initial_rdi, initial_rsi, SEGMENT2ADDR(initial_ds))));\n}"));
		assertTrue(source, source.contains("  a = F_CALL(add);\n"
				+ "  b = F_CALL(_obrilia_ia32_linux_64_interrupt_returns, 60);\n"
				+ "  (void) F_CALL(_obrilia_ia32_linux_64_interrupt, 60, WIDEN(NARROW(a)), 3, "));
	}

	/**
	 * The PE entry stores the arguments of _add, decompiled before it, with "mov [esp+4],3" and
	 * "mov [esp],2": the call reads them.
	 */
	@Test
	public void peEntryPassesItsStackArguments() throws IOException {
		job.run("hello_pe.exe", "allFunctions");
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains("  result = F_CALL(_add, 2, 3);\n"));
	}

	/** The LE program has no symbols: add, called from the entry, gets a name from its address. */
	@Test
	public void leCalledFunctionIsDecompiled() throws IOException {
		job.run("hello_le.exe", "allFunctions");
		assertTrue(job.read("symbol_table.txt").contains("00010000.0: F_0x00010000\n"));
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains(" F_0x00010000(d4 ARG_0, d4 ARG_1)\n{\n  return ADD(ARG_0, ARG_1);\n}"));
	}
}
