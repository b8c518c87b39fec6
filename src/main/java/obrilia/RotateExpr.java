package obrilia;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;

/**
 * Logical, zero-filling shift right (USHR) of the first operand by the second, both of
 * the same size.
 */
public final class RotateExpr extends CompositeExpression {

	public RotateExpr(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public RotateExpr(Expression2 child0, Expression2 child1) {
		super(child0, child1);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		// Two integer constants fold into one value.
		if (getChild(0) instanceof IntConstant && getChild(1) instanceof IntConstant) {
			BitVector a = ((IntConstant) getChild(0)).getNumber();
			BitVector b = ((IntConstant) getChild(1)).getNumber();
			return new IntConstant(BitVector.of(a.getWidth(), new BigInteger(a.toDecimalString()).shiftRight(b.intValue())));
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
