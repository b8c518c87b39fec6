package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Conversion of an unsigned integer to a float (UNSIGNED_INT_TO_FLOAT).
 */
public final class LoadExpr extends CompositeExpression {

	public LoadExpr(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public LoadExpr(Expression2 child0) {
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
		return SizeRule.TYPE_CONVERSION_STRICT;
	}
}
