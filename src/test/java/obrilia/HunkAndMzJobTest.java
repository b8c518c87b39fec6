package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;

/**
 * The command-line jobs on the Amiga hunk program (and the MZ one), run through CommandLineDriver
 * on a copy of the input in a temporary folder. The hunk loader gives its symbols kind UNKNOWN.
 */
public class HunkAndMzJobTest {

	@Rule
	public JobRun job = new JobRun();

	@Test
	public void allFunctionsNamesTheEntryAndTheValueItReads() throws IOException {
		job.run("hello.hunk", "allFunctions");
		assertEquals("00000000.0: start\n00000012.0: add\n", job.read("symbol_table.txt"));
		// The absolute long relocated to 0x1c is the data hunk's symbol.
		String code = job.read("all_decompiled_source_code.c");
		assertTrue(code, code.contains(" start(void)\n{\n"));
		assertTrue(code, code.contains("a = LOAD(value);"));
		// The 68000 translator restores each line's operands (which drops the line's info) and the
		// entry block starts with the stack pointer's initial value: add at 0x12 gets through both.
		assertTrue(code, code.contains("// address: 00000012.0"));
		assertFalse(code, code.contains("/ add failed"));
	}

	@Test
	public void topMethodCacheListsTheFunctionsByTheirHunkNames() throws IOException {
		job.run("hello.hunk", "printTopMethodCache");
		String log = job.read("obrilia_log.txt");
		assertTrue(log, log.contains("Top 10 functions sorted by instructions (decreasing)"));
		assertTrue(log, log.contains("|                    5 |         00000000.0 | start"));
		assertTrue(log, log.contains("|                    3 |         00000012.0 | add"));
	}

	@Test
	public void codeDataProblemsNameTheDataHunk() throws IOException {
		job.run("hello.hunk", "printCDP");
		assertTrue(job.read("obrilia_log.txt").contains("UNUSED_BLOCK at 0000001c.0"));
	}

	@Test
	public void functionRelationWritesTheCallGraph() throws IOException {
		job.run("hello.hunk", "printFunctionRelation");
		String dot = job.read("__03_overview");
		assertTrue(dot, dot.startsWith("digraph prof {"));
		assertTrue(dot, dot.contains("\"0\" [label = <start<br/>5>];"));
		assertTrue(dot, dot.contains("\"1\" [label = <add<br/>3>];"));
		assertTrue(dot, dot.contains("0 -> 1"));
	}

	@Test
	public void theMzImageStartsAfterTheHeaderAtAddressZero() throws IOException {
		// add16 stands at file offset 0x39, 0x19 past the 32-byte header.
		job.run("hello.exe", "0x19");
		assertEquals("00000019.0: F_0x00000019\n", job.read("symbol_table.txt"));
		String code = job.read("all_decompiled_source_code.c");
		assertTrue(code, code.contains(" F_0x00000019(void)\n{\n  return ADD(initial_ax, initial_bx);\n}"));
	}

	@Test
	public void theMzEntryEndingInTheTerminateServiceDecompiles() throws IOException {
		// Every path of the entry ends in int 21h ah=4Ch, which never returns.
		job.run("hello.exe", "0x0");
		String code = job.read("all_decompiled_source_code.c");
		assertTrue(code, code.contains("  a = F_CALL(F_0x00000019);\n"));
		assertTrue(code, code.contains("(void) F_CALL(terminateWithReturnCode, NARROW(a));"));
	}
}
