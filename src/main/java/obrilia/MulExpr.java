package obrilia;

import java.util.Collection;

/**
 * Unsigned division (UDIV) of two integers of the same size.
 */
public final class MulExpr extends BinaryBitOp {

	public MulExpr(Collection<Expression2> children) {
		super(children);
	}

	public MulExpr(Expression2 child0, Expression2 child1) {
		super(child0, child1);
	}
}
