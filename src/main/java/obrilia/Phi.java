package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * SSA merge of the versions of one variable that reach a block, one argument a predecessor. It is
 * never simplified on its own; the flow graph removes phis whose inputs agree.
 */
public final class Phi extends CompositeExpression {
	public Phi(Collection<? extends Expression2> versions) {
		super(versions);
		checkComplexity();
	}

	public Phi(Expression2... versions) {
		super(versions);
		checkComplexity();
	}

	public List<Expression2> getArgs() {
		return getChildren();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> parents) {
		return this;
	}

	@Override
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.EITHER_BOOLS_OR_NO_BOOLS;
	}

	@Override
	public ArityKind childCountRule() {
		return ArityKind.AT_LEAST_ONE;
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
