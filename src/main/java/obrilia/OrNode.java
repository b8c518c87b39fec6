package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Bitwise OR (OR) of two or more integers of the same size; duplicate children are dropped.
 */
public final class OrNode extends CompositeExpression implements Commutative, ExprCombiner {

	public static OrNode of(Expression2 first, Expression2 second, Expression2... more) {
		return new OrNode(concatArgs(first, second, more));
	}

	public OrNode(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	@Override
	protected boolean allowsDuplicates() {
		return false;
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		if (childCount() == 1) {
			return getChild(0);
		}
		return this;
	}

	@Override
	public BoolAtom combine(BoolAtom a, BoolAtom b) {
		BitVector l = ((IntConstant) a).getNumber();
		BitVector r = ((IntConstant) b).getNumber();
		return new IntConstant(l.or(r));
	}

	/**
	 * Zero is the neutral operand.
	 */
	@Override
	public boolean matchesLeft(BoolAtom a) {
		return a instanceof IntConstant && ((IntConstant) a).isZero();
	}

	/**
	 * All ones make the whole result all ones.
	 */
	@Override
	public boolean matchesRight(BoolAtom b) {
		return b instanceof IntConstant && ((IntConstant) b).getNumber().isAllOnes();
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
