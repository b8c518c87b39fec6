package obrilia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers over the nodes of expression trees: collecting every node of a tree, ordering
 * expressions, and finding the child a pattern has not taken yet.
 */
public final class NodeUtils {

	private NodeUtils() {
	}

	/**
	 * The expression and all its descendants, in pre-order; equal subtrees are kept once.
	 */
	public static Set collectNodes(Expression2 exp) {
		NodeList nodes = new NodeList();
		exp.accept(nodes);
		return new LinkedHashSet<>(nodes);
	}

	public static Set collectNodesFromAll(Collection expressions) {
		Set<Expression2> nodes = new LinkedHashSet<>();
		for (Expression2 exp : (Collection<Expression2>) expressions) {
			nodes.addAll(collectNodes(exp));
		}
		return nodes;
	}

	/**
	 * The expressions sorted by Expression2.comparator, so the order does not depend on hashing.
	 */
	public static List orderNodes(Collection expressions) {
		List<Expression2> ordered = new ArrayList<>((Collection<Expression2>) expressions);
		ordered.sort(Expression2.comparator);
		return ordered;
	}

	/**
	 * The one index below childCount that is none of the taken ones; anything else throws.
	 */
	public static int remainingIndex(int childCount, int... taken) {
		int found = -1;
		for (int i = 0; i < childCount; i++) {
			boolean isTaken = false;
			for (int t : taken) {
				isTaken |= t == i;
			}
			if (!isTaken) {
				if (found != -1) {
					throw new IllegalArgumentException("More than one child of " + childCount + " is left besides " + Arrays.toString(taken));
				}
				found = i;
			}
		}
		if (found == -1) {
			throw new IllegalArgumentException("No child of " + childCount + " is left besides " + Arrays.toString(taken));
		}
		return found;
	}

	/**
	 * Adds to result the elements of first that are also in second.
	 */
	public static void intersectInto(Set first, Set second, Set result) {
		for (Object element : first) {
			if (second.contains(element)) {
				result.add(element);
			}
		}
	}
}
