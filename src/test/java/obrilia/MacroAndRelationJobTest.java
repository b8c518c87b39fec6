package obrilia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;

/**
 * The builtins that the x86 macro lines name, seen through CommandLineDriver on a copy of the
 * input in a temporary folder.
 */
public class MacroAndRelationJobTest {

	@Rule
	public JobRun job = new JobRun();

	/**
	 * The COM program's two int 21h calls expand to a check of every DOS service and a fallback
	 * macro; each of those lines lowers to a call of a known builtin, none to a MissingStmt.
	 */
	@Test
	public void dosServiceLinesOfTheComProgramAllLowerToCalls() throws IOException {
		job.run("hello.com", "testParser");
		String log = job.read("obrilia_log.txt");
		assertTrue(log, log.contains("Parsed the asm lines without a problem."));
		assertFalse(log, log.contains("Do not understand"));
	}
}
