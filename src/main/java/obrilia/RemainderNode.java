package obrilia;

import java.util.Collection;

/**
 * Signed division (SDIV) of two integers of the same size.
 */
public final class RemainderNode extends BinaryBitOp {

	public RemainderNode(Collection<Expression2> children) {
		super(children);
	}

	public RemainderNode(Expression2 child0, Expression2 child1) {
		super(child0, child1);
	}
}
