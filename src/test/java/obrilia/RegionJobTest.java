package obrilia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/**
 * Region structuring as the decompiling job runs it, through CommandLineDriver on a copy of the COM
 * program in a temporary folder.
 */
public class RegionJobTest {

	@Rule
	public JobRun job = new JobRun();

	/**
	 * The entry's two int 21h dispatch chains become if-else regions joined again before the exit,
	 * so the function gets a body: the call of add16 and both DOS calls.
	 */
	@Test
	public void entryOfTheComProgramIsStructured() throws Exception {
		job.run("hello.com", "0x100");
		String code = job.read("all_decompiled_source_code.c");
		int start = code.indexOf("F_0x00000100(void)\n{\n");
		assertTrue(code, start >= 0);
		String body = code.substring(start, code.indexOf("\n}\n", start));
		assertTrue(body, body.contains("F_CALL(F_0x00000116)"));
		// ah = 02h has no entry in InterruptSignatures, so the first int 21h stays an unknown one.
		assertTrue(body, body.contains("F_CALL(_obrilia_ia32_unknown_msdos_interrupt, 271, 33"));
		// "add al,'0'; mov ah,2": ax keeps the new al below the 2 in its high byte.
		assertTrue(body, body.contains(", 2, OR(WIDEN(ADD(NARROW(a), 0x30)), 0x200));"));
		assertTrue(body, body.contains("F_CALL(terminateWithReturnCode"));
		// ah = 4Ch is known at the second int 21h, so its dispatch compares fold away.
		assertFalse(body, body.contains("CMP(NARROW(USHR(19456"));
	}

	/**
	 * min(a, b) in cdecl code returns from two places: the copy "mov eax,ecx" on one path is read only
	 * by the phi at the exit, and its value stays out of that phi, so the branch keeps it.
	 */
	@Test
	public void copyReadOnlyByAPhiKeepsItsBranch() throws Exception {
		job.run("min_x86.elf", "min");
		String code = job.read("all_decompiled_source_code.c");
		int start = code.indexOf("min(d4 ARG_0, d4 ARG_1)\n{\n");
		assertTrue(code, start >= 0);
		String body = code.substring(start, code.indexOf("\n}\n", start));
		assertTrue(body, body.contains("  va = ARG_0;\n  if(CMP(va, s>=, ARG_1)) {\n    va = ARG_1;\n  }\n  return va;"));
	}
}
