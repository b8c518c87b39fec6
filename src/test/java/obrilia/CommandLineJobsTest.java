package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * The command-line jobs, run through CommandLineDriver on the small programs under
 * src/test/resources/bin; each input is copied to a temporary folder first, so the info file the
 * program writes beside it lands there.
 */
public class CommandLineJobsTest {

	@Rule
	public JobRun job = new JobRun();

	@Test
	public void allFunctionsDecompilesEveryFunctionAndNamesIt() throws IOException {
		job.run("hello.com", "allFunctions");
		// The entry at 0x100 and add16 at 0x116, which the call makes a function.
		assertEquals("00000100.0: F_0x00000100\n00000116.0: F_0x00000116\n", job.read("symbol_table.txt"));
		// add16 returns ax + bx, the registers it reads at its start.
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains(" F_0x00000116(void)\n{\n  return ADD(initial_ax, initial_bx);\n}"));
	}

	@Test
	public void anAddressSelectsOneFunction() throws IOException {
		job.run("hello.com", "0x116");
		assertEquals("00000116.0: F_0x00000116\n", job.read("symbol_table.txt"));
		assertFalse(job.read("all_decompiled_source_code.c").contains("F_0x00000100"));
	}

	@Test
	public void activeFunctionsAreTheOnesTheInfoFileNames() throws IOException {
		// The info file may name a function by its address.
		Files.write(job.file("hello.com.info").toPath(),
				"[activeFunctions]\n0x000116\n".getBytes(StandardCharsets.UTF_8));
		job.run("hello.com", "activeFunctions");
		assertEquals("00000116.0: F_0x00000116\n", job.read("symbol_table.txt"));
	}

	@Test
	public void aSecondRunKeepsOneCommonRegisterValue() throws IOException {
		job.run("hello.com", "0x116");
		job.run("hello.com", "0x116");
		String info = new String(Files.readAllBytes(job.file("hello.com.info").toPath()),
				StandardCharsets.UTF_8);
		// The direction flag's state on entry is added on every run, and kept once.
		assertEquals(info, info.indexOf("eflags_df=0"), info.lastIndexOf("eflags_df=0"));
	}

	/**
	 * main is decompiled before add, whose signature the info file keeps: on the next run main
	 * passes counter and 3 to add. The signatures read back are those the first run wrote.
	 */
	@Test
	public void theNextRunGivesACallTheParametersOfItsCallee() throws IOException {
		job.run("hello_x86.elf", "allFunctions");
		String first = job.read("all_decompiled_source_code.c");
		job.run("hello_x86.elf", "allFunctions");
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains("  a = LOAD(ADD(SEGMENT2ADDR(initial_ds), 134512776));\n"));
		assertTrue(source, source.contains("  result = F_CALL(add, a, 3);\n"));
		assertEquals(fullSignatures(first), fullSignatures(source));
	}

	private static List<String> fullSignatures(String source) {
		List<String> lines = new ArrayList<>();
		for (String line : source.split("\n")) {
			if (line.startsWith("// full-signature: ")) {
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * The registers add16 reads are proposed as its parameters in the info file; once the user makes
	 * the proposal its signature, the entry passes 2 and 3 to them.
	 */
	@Test
	public void anAcceptedProposalGivesTheRegisterParameters() throws IOException {
		job.run("hello.com", "allFunctions");
		File info = job.file("hello.com.info");
		String text = new String(Files.readAllBytes(info.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("proposed-signature: d2 F_0x00000116(d2 regp1 <ax>, d2 regp2 <bx>)\n"));
		Files.write(info.toPath(), text.replaceFirst("signature: d2 F_0x00000116\\(void\\).*\nproposed-", "")
				.getBytes(StandardCharsets.UTF_8));
		job.run("hello.com", "allFunctions");
		String source = job.read("all_decompiled_source_code.c");
		assertTrue(source, source.contains("  a = F_CALL(F_0x00000116, 2, 3);\n"));
		assertTrue(source, source.contains(" F_0x00000116(d2 regp1, d2 regp2)\n{\n  return ADD(regp1, regp2);\n}"));
		// ax = 4C00h is a constant, so the exit service folds though the phi before the fall into add16 reads ax.
		int exit = source.indexOf("  (void) F_CALL(terminateWithReturnCode, 0);\n");
		assertTrue(source, exit >= 0 && !source.substring(exit, source.indexOf("\n}\n", exit)).contains("F_0x00000116"));
	}

	@Test
	public void aNameSelectsTheFunctionOfThatSymbol() throws IOException {
		job.run("hello_pe.exe", "_add");
		assertEquals("00401000.0: _add\n", job.read("symbol_table.txt"));
		assertTrue(job.read("all_decompiled_source_code.c").contains("// address: 00401000.0\n"));
	}

	@Test
	public void topMethodCacheListsTheFunctionsByMetric() throws IOException {
		job.run("hello.com", "printTopMethodCache");
		String log = job.read("obrilia_log.txt");
		// add16 is the one function that is called; the entry calls one function.
		assertTrue(log, log.contains("|                    1 |         00000116.0 | F_0x00000116"));
		assertTrue(log.contains("functions which are apparently not called at all"));
	}

	@Test
	public void testParserParsesTheListing() throws IOException {
		job.run("hello.com", "testParser");
		assertTrue(job.read("obrilia_log.txt").contains("Parsed the asm lines without a problem."));
	}

	@Test
	public void codeDataProblemsAreListed() throws IOException {
		job.run("hello.com", "printCDP");
		// The int 21h expansions share the block after the service checks.
		assertTrue(job.read("obrilia_log.txt").contains("SHARED_BLOCK at 0000010f."));
	}

	private static AsmLine line(CodeAddress address, InstructionKind kind, CodeAddress... targets) {
		String[] operands = new String[targets.length];
		Arrays.fill(operands, "t");
		AsmLine line = new AsmLine(address, address.sub == 0 ? 2 : 0, "op", operands);
		line.setInfo(new TargetInfo(kind, targets));
		return line;
	}

	@Test
	public void aJumpInsideALinesExpansionIsNoNewBlockStart() {
		// An expanded line (as int 21h is) jumps forward to one of its own sub lines.
		LineTargetCollector collector = new LineTargetCollector(Collections.emptySet());
		collector.collect(line(AddressFactory.of(0x10f), InstructionKind.Normal));
		collector.collect(line(AddressFactory.ofSub(0x10f, 1), InstructionKind.CondJumpFixed,
				AddressFactory.ofSub(0x10f, 3)));
		collector.collect(line(AddressFactory.ofSub(0x10f, 2), InstructionKind.CallFixed, AddressFactory.of(0x116)));
		collector.collect(line(AddressFactory.ofSub(0x10f, 3), InstructionKind.Normal));
		assertEquals(Collections.singleton(AddressFactory.of(0x116)), collector.getJumpTargets());
		// The called address is an entry; the jump target is not.
		assertEquals(new HashSet<>(Arrays.asList(AddressFactory.of(0x10f), AddressFactory.of(0x116))),
				collector.getEntries());
	}

	@Test(expected = UnknownFormatException.class)
	public void aFileOfNoKnownFormatIsRefused() throws IOException {
		job.run("unknown.bin", "allFunctions");
	}
}
