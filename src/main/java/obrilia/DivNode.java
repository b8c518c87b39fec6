package obrilia;

import java.util.Collection;

/**
 * Signed multiplication (SMULT) of integers of the same size; the low part of the product is kept.
 */
public final class DivNode extends AssociativeExpr {

	public DivNode(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public DivNode(Expression2 child0, Expression2 child1) {
		super(child0, child1);
		this.checkComplexity();
	}
}
