package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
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

	/** "methodcache" ends once the cache passes have run, without selecting or writing functions. */
	@Test
	public void methodCacheJobEndsAfterTheCachePasses() throws IOException {
		job.run("hello_x86.elf", "methodcache");
		assertTrue(job.read("obrilia_log.txt").contains("Total runtime is "));
		assertFalse(new File(job.file("out"), "all_decompiled_source_code.c").exists());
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

	/**
	 * arith.com's 16-bit functions: the shift through its macro's scratch registers, the product
	 * of mul (dx:ax through etp), the quotient of cwd and idiv, the mask; the entry's seek takes
	 * its offset from cx:dx.
	 */
	@Test
	public void integerInstructionsOfSixteenBitCodeAreLifted() throws IOException {
		job.run("arith.com", "allFunctions");
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains("  va = EXTRACT(F_CALL(_obrilia_shiftLeftW, va, 2), newV);\n  return va;\n}"));
		assertTrue(source, source.contains("  return NARROW(UMULT(UNSIGNED_EXTEND(initial_ax), UNSIGNED_EXTEND(7)));\n}"));
		assertTrue(source, source.contains("  return NARROW(SDIV("));
		assertTrue(source, source.contains("  return AND(initial_ax, 0xff0);\n}"));
		assertTrue(source, source.contains("  (void) F_CALL(seekFile, 5, 0, 65538);\n"));
	}

	/** The LE program has no symbols: add, called from the entry, gets a name from its address. */
	@Test
	public void leCalledFunctionIsDecompiled() throws IOException {
		job.run("hello_le.exe", "allFunctions");
		assertTrue(job.read("symbol_table.txt").contains("00010000.0: F_0x00010000\n"));
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains(" F_0x00010000(d4 ARG_0, d4 ARG_1)\n{\n  return ADD(ARG_0, ARG_1);\n}"));
	}

	/**
	 * x87: the info file gives avg its float result in st0; its body (fld, fadd, fmul of the two
	 * stack doubles and a float constant) lifts through the FPU rules to the float computation, and
	 * main converts the result of the call to an int for fistp.
	 */
	@Test
	public void x87FloatComputationIsLifted() throws IOException {
		java.nio.file.Files.write(job.file("avg_x87.elf.info").toPath(),
				"[func:avg]\nsignature: {f10 result <st0>} avg(f8 a, f8 b)\n".getBytes("UTF-8"));
		job.run("avg_x87.elf", "allFunctions");
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains("  return FMULT(FADD(F_CALL(_obrilia_extendedFromFloat64, a), "
				+ "F_CALL(_obrilia_extendedFromFloat64, b)), F_CALL(_obrilia_extendedFromFloat32, c));\n}"));
		assertTrue(source, source.contains("  e = F_CALL(avg, "));
		assertTrue(source, source.contains("F_CALL(_obrilia_extendedToInt32, e, "));
	}

	/**
	 * A single result with a register keeps it in the info file that the run rewrites, so the next
	 * run reads back avg's result in st0 and decompiles it alike.
	 */
	@Test
	public void resultRegisterSurvivesTheRewrittenInfoFile() throws IOException {
		java.nio.file.Files.write(job.file("avg_x87.elf.info").toPath(),
				"[func:avg]\nsignature: {f10 result <st0>} avg(f8 a, f8 b)\n".getBytes("UTF-8"));
		job.run("avg_x87.elf", "avg");
		String first = job.read("all_decompiled_source_code.c");
		job.run("avg_x87.elf", "avg");
		assertEquals(first, job.read("all_decompiled_source_code.c"));
		String info = new String(java.nio.file.Files.readAllBytes(job.file("avg_x87.elf.info").toPath()), "UTF-8");
		assertTrue(info, info.contains("signature: {f10 result <st0>} avg("));
	}

	/**
	 * avg_x87.elf's symbols are untyped (GLOBAL): the entry, which nothing calls, keeps its name
	 * as a called function does, and a run that reads the info file written by the first finds
	 * main once.
	 */
	@Test
	public void untypedElfSymbolsNameTheirFunctionsOnce() throws IOException {
		job.run("avg_x87.elf", "allFunctions");
		assertTrue(job.read("symbol_table.txt").startsWith("08048060.0: _start\n"));
		assertTrue(job.read("all_decompiled_source_code.c").contains(" _start(void)\n"));
		job.run("avg_x87.elf", "main");
		assertEquals("0804806e.0: main\n", job.read("symbol_table.txt"));
	}

	/**
	 * strings.com: rep stosb fills 3 bytes and leaves si; sahf, pushf and popf pass ah and the
	 * flags word (the direction flag still clear) through their macros; the pointer of repne scasb
	 * moves up, one past the zero found, so len returns the index of the zero.
	 */
	@Test
	public void stringInstructionsOfSixteenBitCodeAreLifted() throws IOException {
		job.run("strings.com", "allFunctions");
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains(", 0, 3);\n  return initial_si;\n}"));
		assertTrue(source, source.contains("F_CALL(_obrilia_ia32_combineFlagsW, UNMODELED, 0, "));
		assertTrue(source, source.contains("  return SUB(ADD(va, 305), 305);\n}"));
		assertFalse(source, source.contains("failed") || source.contains("setflag"));
	}

	/**
	 * A call of the varargs printf (the libc signature, matched by the ELF symbol's name) passes
	 * its varargs as plain stack words; the format string, stored on the stack, picks the one
	 * argument that "%d" takes. The function printf itself, at its address, gets that signature.
	 */
	@Test
	public void varargsCallTakesTheArgumentsOfItsFormat() throws IOException {
		job.run("printf_x86.elf", "allFunctions");
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains("  result = F_CALL(printf, \"%d\\n\", a);\n"));
		assertTrue(source, source.contains("\ns4 printf(d1* format, ...)\n{\n"));
	}

	/** In 64-bit code the return address and each stack argument take 8 bytes: [rsp+8] is the first. */
	@Test
	public void stackArgumentOf64BitCodeIsReadFromItsEightByteSlot() throws IOException {
		job.run("stackarg_x86_64.elf", "seventh");
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains(" seventh(d8 ARG_0)\n{\n  return WIDEN(ARG_0);\n}"));
	}
}
