package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Marks its operand as read signed (MARKER_SIGNED); a later pass replaces the marker by the
 * operand.
 */
public final class NegationWrapper extends CompositeExpression {

	public NegationWrapper(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public NegationWrapper(Expression2 child0) {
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
		return SizeRule.SAME_SIZE_AS_PARENT;
	}
}
