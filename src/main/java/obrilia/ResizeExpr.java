package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Zero extension (UNSIGNED_EXTEND) of an integer to a larger size.
 */
public final class ResizeExpr extends CompositeExpression {

	public ResizeExpr(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public ResizeExpr(Expression2 child0) {
		super(child0);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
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
