package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Bit that tells whether its operand holds a defined value (ISDEF).
 */
public final class KnownValueCheck extends CompositeExpression {

	public KnownValueCheck(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public KnownValueCheck(Expression2 child0) {
		super(child0);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		return this;
	}

	@Override
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.MIXED;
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
		return SizeRule.NO_RESTRICTION;
	}
}
