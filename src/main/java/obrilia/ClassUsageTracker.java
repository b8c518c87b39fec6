package obrilia;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Counts how often each value (a class, a region id, an expression ...) was recorded.
 */
public class ClassUsageTracker {
	private final Map<Object, Integer> counts = new LinkedHashMap<>();

	public void record(Object value) {
		counts.merge(value, 1, Integer::sum);
	}

	/** @return 0 for a value never recorded */
	public int count(Object value) {
		return counts.getOrDefault(value, 0);
	}

	/** The values recorded so far, in the order first seen. */
	public Set values() {
		return counts.keySet();
	}
}
