package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Conversion of a float to an unsigned integer (FLOAT_TO_UNSIGNED_INT).
 */
public final class IdentityOperator extends CompositeExpression {

	public IdentityOperator(Collection<? extends Expression2> children) {
		super(children);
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
