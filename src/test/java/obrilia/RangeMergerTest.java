package obrilia;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RangeMergerTest {

	@Test
	public void joinsOnlyRangesThatTouch() {
		List merged = RangeMerger.mergeAdjacent(Arrays.asList(new Range(0, 4), new Range(4, 2), new Range(8, 1), new Range(8, 3)));
		assertEquals(Arrays.asList(new Range(0, 6), new Range(8, 1), new Range(8, 3)), merged);
	}
}
