package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Sign extension (SIGNED_EXTEND) of an integer to a larger size.
 */
public final class ResizeNode extends CompositeExpression {

	public ResizeNode(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public ResizeNode(Expression2 child0) {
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
