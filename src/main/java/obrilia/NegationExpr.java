package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Two's complement negation (NEG) of an integer.
 */
public final class NegationExpr extends CompositeExpression {

	public NegationExpr(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public NegationExpr(Expression2 child0) {
		super(child0);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		// -c folds to a constant and -(-x) to x.
		if (getChild(0) instanceof IntConstant) {
			return new IntConstant(((IntConstant) getChild(0)).getNumber().neg());
		}
		if (getChild(0) instanceof NegationExpr) {
			return ((NegationExpr) getChild(0)).getChild(0);
		}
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
