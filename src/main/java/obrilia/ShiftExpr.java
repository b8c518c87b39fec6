package obrilia;

import java.util.Collection;

/**
 * Unsigned multiplication (UMULT) of integers of the same size; the low part of the product is kept.
 */
public final class ShiftExpr extends AssociativeExpr {

	public ShiftExpr(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public ShiftExpr(Expression2 child0, Expression2 child1) {
		super(child0, child1);
		this.checkComplexity();
	}
}
