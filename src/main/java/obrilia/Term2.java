/*
 * Abstract boolean term that can be evaluated against a value map, printed as an expression,
 * simplified, and totally ordered so terms can sit in TreeSets.
 */
package obrilia;

import java.util.Map;

public abstract class Term2 implements Comparable {
	public abstract boolean evaluate(Map values);

	public abstract String toExpression();

	// Orders by class name first, then by the subclass-specific contents.
	public int compareWith(Term2 other) {
		int compare = getClass().getSimpleName().compareTo(other.getClass().getSimpleName());
		if (compare != 0) return compare;
		return compareContents(other);
	}

	protected abstract int compareContents(Term2 other);

	public abstract Term2 simplify();

	@Override
	public int compareTo(Object obj) {
		// A non-Term2 argument throws ClassCastException.
		return compareWith((Term2) obj);
	}

}
