package obrilia;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

public class StructuringCandidateOrderTest {

	@Test
	public void smallestIrreducibleSubsetComesFirstThenLowestBounds() {
		IrreducibleCandidate big = new IrreducibleCandidate(1, 2, new TreeSet(Arrays.asList(3, 4, 5)));
		IrreducibleCandidate laterFrom = new IrreducibleCandidate(6, 2, new TreeSet(Arrays.asList(7)));
		IrreducibleCandidate laterTo = new IrreducibleCandidate(5, 9, new TreeSet(Arrays.asList(8)));
		IrreducibleCandidate first = new IrreducibleCandidate(5, 2, new TreeSet(Arrays.asList(9)));
		List candidates = new ArrayList(Arrays.asList(big, laterFrom, laterTo, first));
		candidates.sort(new IrreducibleCandidateComparator());
		assertEquals(Arrays.asList(first, laterTo, laterFrom, big), candidates);
	}

	@Test
	public void duplicationPrefersFewestCopiedStatementsThenLowestBlock() {
		// (successors - 1) * statements: 2 * 4 = 8, 1 * 3 = 3, 1 * 3 = 3
		DuplicationCandidate costly = new DuplicationCandidate(1, 4, 3);
		DuplicationCandidate cheapLate = new DuplicationCandidate(9, 3, 2);
		DuplicationCandidate cheapEarly = new DuplicationCandidate(4, 3, 2);
		List candidates = new ArrayList(Arrays.asList(costly, cheapLate, cheapEarly));
		candidates.sort(new DuplicationComparator());
		assertEquals(Arrays.asList(cheapEarly, cheapLate, costly), candidates);
	}
}
