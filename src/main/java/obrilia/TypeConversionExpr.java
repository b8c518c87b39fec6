package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Narrowing (NARROW) of a value to a smaller size; the low part is kept.
 */
public final class TypeConversionExpr extends CompositeExpression {

	public TypeConversionExpr(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public TypeConversionExpr(Expression2 child0) {
		super(child0);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		// Narrowing to the same size changes nothing.
		if (size == getChild(0).size) {
			return getChild(0);
		}
		if (getChild(0) instanceof IntConstant) {
			return new IntConstant(((IntConstant) getChild(0)).getNumber().truncateTo(size.getWidth()));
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
		return SizeRule.TYPE_CONVERSION_RELAXED;
	}
}
