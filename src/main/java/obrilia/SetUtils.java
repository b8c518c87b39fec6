/*
 * Static helpers for integer sets, map overlap and BitSet conversion; set results come back as
 * sorted TreeSets.
 */
package obrilia;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

public class SetUtils {
	private SetUtils() {}

	/** Returns set1 - set2: elements present in set1 but not in set2 */
	public static Set difference(Set set1, Set set2) {
		Set result = new TreeSet();
		
		for (Object element : set1) {
			// Elements of set1 must be Integers or the cast throws ClassCastException.
			int value = (Integer) element;
			if (!set2.contains(value)) {
				result.add(value);
			}
		}
		
		return result;
	}

	/** Returns elements present in both set1 and set2 */
	public static Set intersection(Set set1, Set set2) {
		// Example: {3,1,2} and {2,3,5} give {2,3}; difference of the same pair gives {1}.
		Set result = new TreeSet();
		
		for (Object element : set1) {
			int value = (Integer) element;
			if (set2.contains(value)) {
				result.add(value);
			}
		}
		
		return result;
	}
	
	public static Map commonEntries(Map map1, Map map2) {
		Map result = new HashMap();
		
		for (Object entryObject : map1.entrySet()) {
			Map.Entry entry = (Map.Entry) entryObject;
			Object key = entry.getKey();
			Object value = entry.getValue();
			// map2 must not hold null under a key shared with map1, since that value's equals is
			// called.
			if (map2.containsKey(key) && map2.get(key).equals(value)) {
				result.put(key, value);
			}
		}
		
		return result;
	}
	
	/**
	 * Converts a BitSet to a TreeSet of Integers
	 */
	public static TreeSet toTreeSet(BitSet bitSet) {
		Objects.requireNonNull(bitSet);
		
		TreeSet result = new TreeSet();
		
		// nextSetBit returns -1 past the last set bit, ending the loop; bits 1 and 4 give {1, 4}.
		for (int element = bitSet.nextSetBit(0); element >= 0; element = bitSet.nextSetBit(element + 1)) {
			result.add(element);
		}

		return result;
	}
}
