package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The order in which blocks get their indices: each block address resolved to the line that
 * starts it, duplicates dropped, in address order.
 */
final class BlockOrdering {

	private BlockOrdering() {
	}

	static List order(LineAddressResolver resolver, SortedSet blocks) {
		SortedSet resolved = new TreeSet();
		for (Object block : blocks) {
			resolved.add(resolver.resolve((CodeAddress) block));
		}
		return new ArrayList(resolved);
	}
}
