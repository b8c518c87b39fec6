package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Decompiling the LE program through CommandLineDriver, on a copy in a temporary folder.
 */
public class LeJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Config saved = Config.current;

	@After
	public void restoreConfig() {
		Config.options = Config.INSTANCE = Config.current = saved;
	}

	/**
	 * main's int 21h with ah = 4Ch: the dispatch over the DOS services folds to the one that
	 * terminates, and the other services' blocks are dropped.
	 */
	@Test
	public void entryCallsAddAndTerminates() throws Exception {
		File exe = new File(tmp.getRoot(), "hello_le.exe");
		try (InputStream in = LeJobTest.class.getResourceAsStream("/bin/hello_le.exe")) {
			Files.copy(in, exe.toPath());
		}
		File out = new File(tmp.getRoot(), "out");
		new CommandLineDriver("-e", exe.getPath(), "-c", "0x10010", "--output-dir", out.getPath(),
				"--home", new File(tmp.getRoot(), "home").getPath());
		String code = new String(Files.readAllBytes(new File(out, "all_decompiled_source_code.c").toPath()),
				StandardCharsets.UTF_8);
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
