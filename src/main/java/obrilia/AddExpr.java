package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Unsigned remainder (UMOD) of two integers of the same size.
 */
public final class AddExpr extends CompositeExpression {

	public AddExpr(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public AddExpr(Expression2 child0, Expression2 child1) {
		super(child0, child1);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		// Two integer constants fold into one value.
		if (getChild(0) instanceof IntConstant && getChild(1) instanceof IntConstant && !((IntConstant) getChild(1)).isZero()) {
			BitVector a = ((IntConstant) getChild(0)).getNumber();
			BitVector b = ((IntConstant) getChild(1)).getNumber();
			return new IntConstant(a.remUnsigned(b));
		}
		return this;
	}

	@Override
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.CHILDREN_NO_BOOLS;
	}

	@Override
	public ArityKind childCountRule() {
		return ArityKind.EXACTLY_TWO;
	}

	@Override
	public ChildCountRule childrenRule() {
		return ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE;
	}

	@Override
	public SizeRule sizeRule() {
		return SizeRule.SAME_SIZE_AS_PARENT;
	}
}
