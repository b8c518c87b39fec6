package obrilia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PatternFilterTest {

	@Test
	public void laterPatternsFlipTheResultOfEarlierOnes() {
		PatternFilter filter = new PatternFilter("", true, "all,a.*,ab.*");

		assertTrue(filter.matches("b"));
		assertFalse(filter.matches("ax"));
		assertTrue(filter.matches("abc"));
	}

	@Test
	public void noneIncludesOnlyWhatTheFirstPatternNames() {
		PatternFilter filter = new PatternFilter("none,a.*");

		assertTrue(filter.matches("ab"));
		assertFalse(filter.matches("b"));
	}

	@Test(expected = RuntimeException.class)
	public void specWithoutAllOrNoneIsRejected() {
		new PatternFilter("a.*").matches("a");
	}
}
