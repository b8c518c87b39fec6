package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;

/**
 * Decompiling the LE program through CommandLineDriver, on a copy in a temporary folder.
 */
public class LeJobTest {

	@Rule
	public JobRun job = new JobRun();

	/**
	 * main's int 21h with ah = 4Ch: the dispatch over the DOS services folds to the one that
	 * terminates, and the other services' blocks are dropped.
	 */
	@Test
	public void entryCallsAddAndTerminates() throws Exception {
		job.run("hello_le.exe", "0x10010");
		String code = job.read("all_decompiled_source_code.c");
		int start = code.indexOf(" F_0x00010010(void)\n{\n");
		assertTrue(code, start >= 0);
		String body = code.substring(start, code.indexOf("\n}\n", start));
		assertTrue(body, body.contains("b = F_CALL(F_0x00010000"));
		assertTrue(body, body.contains("(void) F_CALL(terminateWithReturnCode, NARROW(b));"));
		assertFalse(body, body.contains("writeCharToStdout"));
	}

	/** A phi that loses the version of a dropped block keeps the size of the phi it replaces. */
	@Test
	public void aPhiWithoutADroppedVersionKeepsItsSize() {
		Register[] v = new Register[3];
		for (int i = 0; i < v.length; i++) {
			v[i] = new Register("v" + i);
			v[i].setPrimitiveSize(2);
		}
		Phi phi = new Phi(v);
		phi.addEqualTrait(v[0]);
		Expression2 rest = NodeFactory.removeChildren(phi, Collections.singleton(v[2]));
		assertTrue(rest instanceof Phi);
		assertEquals(ValueType.Int2, rest.size);
	}
}
