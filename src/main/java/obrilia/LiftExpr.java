package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Read from memory (LOAD) at the address in its only child.
 */
public final class LiftExpr extends CompositeExpression {

	public LiftExpr(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public LiftExpr(Expression2 child0) {
		super(child0);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		return this;
	}

	/**
	 * A load reads memory, so a store may change its value.
	 */
	@Override
	public boolean matchesStrict(ProgramData pd) {
		return true;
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
		return SizeRule.NO_RESTRICTION;
	}
}
