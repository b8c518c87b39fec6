package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StripeLayoutTest {
	@Test
	public void placesEachIssueAtTheHeightOfItsLine() {
		Issue2 first = new Issue2(Severity.INFO, 0, "a");
		Issue2 middle = new Issue2(Severity.ERROR, 50, "b");
		List<ErrorStripe> stripes = new StripeLayout(104, 100, 10, 4).layout(Arrays.asList(middle, first));
		assertEquals(2, stripes.size());
		assertEquals(0, stripes.get(0).getPositionX());
		assertSame(first, stripes.get(0).getIssue());
		assertEquals(50, stripes.get(1).getPositionX());
		assertSame(middle, stripes.get(1).getIssue());
	}

	@Test
	public void closeIssuesShareAStripeThatLeadsToTheWorstOne() {
		Issue2 warning = new Issue2(Severity.WARNING, 10, "w");
		Issue2 error = new Issue2(Severity.ERROR, 11, "e");
		Issue2 info = new Issue2(Severity.INFO, 12, "i");
		List<ErrorStripe> stripes = new StripeLayout(104, 100, 10, 4).layout(Arrays.asList(warning, error, info));
		assertEquals(1, stripes.size());
		assertSame(error, stripes.get(0).getIssue());
		assertEquals("w; e; i", stripes.get(0).getToolTipText());
	}
}
