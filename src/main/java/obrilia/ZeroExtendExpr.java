package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Widening (WIDEN) of a value to a larger size of the same kind.
 */
public final class ZeroExtendExpr extends CompositeExpression {

	public ZeroExtendExpr(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public ZeroExtendExpr(Expression2 child0) {
		super(child0);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		// Widening to the same size changes nothing.
		if (size == getChild(0).size) {
			return getChild(0);
		}
		if (getChild(0) instanceof IntConstant) {
			return new IntConstant(((IntConstant) getChild(0)).getNumber().zeroExtendTo(size.getWidth()));
		}
		return this;
	}

	@Override
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.CHILDREN_NO_BOOLS;
	}

	@Override
	public ArityKind childCountRule() {
		return ArityKind.EXACTLY_ONE;
	}

	@Override
	public ChildCountRule childrenRule() {
		return ChildCountRule.ONLY_ONE_CHILD;
	}

	@Override
	public SizeRule sizeRule() {
		return SizeRule.TYPE_CONVERSION_RELAXED;
	}
}
