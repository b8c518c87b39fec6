package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Conversion of a signed integer to a float (SIGNED_INT_TO_FLOAT).
 */
public final class ConversionNode extends CompositeExpression {

	public ConversionNode(Collection<? extends Expression2> children) {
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
