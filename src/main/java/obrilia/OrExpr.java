package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Bitwise exclusive or (XOR) of two or more integers of the same size.
 */
public final class OrExpr extends CompositeExpression implements Commutative, ExprCombiner {

	public OrExpr(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public OrExpr(Expression2 child0, Expression2 child1) {
		super(child0, child1);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		// x ^ x is zero.
		if (childCount() == 2 && getChild(0).equals(getChild(1))) {
			return new IntConstant(BitVector.fromExprLong(this, 0));
		}
		return this;
	}

	@Override
	public BoolAtom combine(BoolAtom a, BoolAtom b) {
		BitVector l = ((IntConstant) a).getNumber();
		BitVector r = ((IntConstant) b).getNumber();
		return new IntConstant(l.xor(r));
	}

	/**
	 * Zero is the neutral operand.
	 */
	@Override
	public boolean matchesLeft(BoolAtom a) {
		return a instanceof IntConstant && ((IntConstant) a).isZero();
	}

	/**
	 * No operand decides the result alone.
	 */
	@Override
	public boolean matchesRight(BoolAtom b) {
		return false;
	}

	@Override
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.CHILDREN_NO_BOOLS;
	}

	@Override
	public ArityKind childCountRule() {
		return ArityKind.AT_LEAST_TWO;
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
