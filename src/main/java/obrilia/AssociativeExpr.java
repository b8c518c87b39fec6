package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Integer multiplication of two or more operands of the same size. A product of one term and an
 * integer constant is read as that term repeated constant times, which lets sums group it with
 * other terms of the same base.
 */
public abstract class AssociativeExpr extends CompositeExpression implements Commutative, ExprCombiner {

	protected AssociativeExpr(Collection<? extends Expression2> children) {
		super(children);
	}

	protected AssociativeExpr(Expression2 child0, Expression2 child1) {
		super(child0, child1);
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		return this;
	}

	/**
	 * True for a product of exactly two operands of which one is an integer constant.
	 */
	public boolean hasConstantFactor() {
		return childCount() == 2 && (getChild(0) instanceof IntConstant || getChild(1) instanceof IntConstant);
	}

	/**
	 * The constant factor; only for a product with hasConstantFactor.
	 */
	public IntConstant constantFactor() {
		assert hasConstantFactor();
		if (getChild(0) instanceof IntConstant) {
			return (IntConstant) getChild(0);
		}
		return (IntConstant) getChild(1);
	}

	/**
	 * The term that the constant factor repeats; only for a product with hasConstantFactor.
	 */
	public Expression2 repeatedTerm() {
		assert hasConstantFactor();
		if (getChild(0) instanceof IntConstant) {
			return getChild(1);
		}
		return getChild(0);
	}

	@Override
	public BoolAtom combine(BoolAtom a, BoolAtom b) {
		BitVector l = ((IntConstant) a).getNumber();
		BitVector r = ((IntConstant) b).getNumber();
		return new IntConstant(l.mul(r));
	}

	/**
	 * One is the neutral factor.
	 */
	@Override
	public boolean matchesLeft(BoolAtom a) {
		return a instanceof IntConstant && ((IntConstant) a).getNumber().isOne();
	}

	/**
	 * Zero makes the whole product zero.
	 */
	@Override
	public boolean matchesRight(BoolAtom b) {
		return b instanceof IntConstant && ((IntConstant) b).isZero();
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
