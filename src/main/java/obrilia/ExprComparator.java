/*
 * Orders expressions for sorting. Nulls sort last. Different classes sort by class name, except
 * that IntConstant always sorts after any other class. Constants compare by width and then value,
 * other atoms by their printed text, and composites by child count and then child by child,
 * recursively.
 */
package obrilia;

import java.util.Comparator;

public class ExprComparator implements Comparator {
	private final ExpressionWriter printer;

	/**
	 * One writer with default print options is kept for the comparator's lifetime and reused for
	 * every atom comparison.
	 */
	ExprComparator() {
		printer = new ExpressionWriter(PrintOptions.DEFAULT);
	}


	public int compareExprs(final Expression2 exp1, final Expression2 exp2) {
		if (exp1 == null && exp2 == null) {
			return 0;
		} else if (exp1 == null) {
			return 1;
		} else if (exp2 == null) {
			return -1;
		}
		int nameCompare = exp1.getClass().getName().compareTo(exp2.getClass().getName());
		if (nameCompare != 0) {
			// IntConstant is checked before the name result, so constants follow every other class
			// whatever the class names are.
			if (exp1 instanceof IntConstant) {
				return 1;
			} else if (exp2 instanceof IntConstant) {
				return -1;
			} else {
				return nameCompare;
			}
		}
		if (exp1 instanceof AtomicExpr) {
			AtomicExpr a1 = (AtomicExpr) exp1;
			AtomicExpr a2 = (AtomicExpr) exp2;
			if (a1 instanceof IntConstant) {
				IntConstant c1 = (IntConstant) a1;
				IntConstant c2 = (IntConstant) a2;
				return c1.getNumber().compareWidthThenValue(c2.getNumber());
			} else {
				return printer.toText(a1).compareTo(printer.toText(a2));
			}
		} else if (exp1 instanceof CompositeExpression) {
			final CompositeExpression c1 = (CompositeExpression) exp1;
			final CompositeExpression c2 = (CompositeExpression) exp2;
			// Fewer children sort first. The difference is returned as it is, so only its sign
			// matters to callers.
			int d = c1.childCount() - c2.childCount();
			if (d != 0) {
				return d;
			}
			for (int i = 0; i < c1.childCount(); i++) {
				int v = compareExprs(c1.getChild(i), c2.getChild(i));
				if (v != 0) {
					return v;
				}
			}
			// was it the same?
			assert c1.toString().equals(c2.toString());
			return 0;
		} else {
			// Any expression that is neither atomic nor composite is rejected.
			throw new RuntimeException("assertion error");
		}
	}


	public int compare(Object o1, Object o2) {
		return compareExprs((Expression2) o1, (Expression2) o2);
	}
}
