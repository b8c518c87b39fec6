package obrilia;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class CycleFinderTest {

	@Test
	public void eachCycleIsReportedOnceStartingAtItsSmallestNode() {
		Graph graph = new Graph(new Node(3, 1), new Node(1, 2), new Node(2, 3, 2));

		// The loop 1-2-3 is met from all three starts and the self-loop of 2 from two paths.
		assertEquals(new HashSet<>(Arrays.asList(new Cycle(Arrays.asList(1, 2, 3)), new Cycle(Arrays.asList(2)))),
				new HashSet<>(new CycleFinder(graph).findCycles()));
		assertEquals(2, new CycleFinder(graph).findCycles().size());
	}
}
