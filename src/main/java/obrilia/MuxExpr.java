package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Choice (TERNARY) between the second and the third child by the boolean first child.
 */
public final class MuxExpr extends CompositeExpression {

	public MuxExpr(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	/**
	 * The choice has the size of its branches, when they have one.
	 */
	public MuxExpr(Expression2 condition, Expression2 whenTrue, Expression2 whenFalse) {
		super(condition, whenTrue, whenFalse);
		if (whenTrue.size != null) {
			setSizeOf(whenTrue.size);
		}
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		// A known condition picks its branch, and two equal branches need no condition.
		if (getChild(0) instanceof BooleanConstant) {
			return ((BooleanConstant) getChild(0)).getValue() ? getChild(1) : getChild(2);
		}
		if (getChild(1).equals(getChild(2))) {
			return getChild(1);
		}
		return this;
	}

	@Override
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.MIXED;
	}

	@Override
	public ArityKind childCountRule() {
		return ArityKind.EXACTLY_THREE;
	}

	@Override
	public ChildCountRule childrenRule() {
		return ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE_EXCEPT_FIRST_ONE;
	}

	@Override
	public SizeRule sizeRule() {
		return SizeRule.NO_RESTRICTION;
	}
}
