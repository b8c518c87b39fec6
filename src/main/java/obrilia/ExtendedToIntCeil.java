package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Conversion of a float to a signed integer, rounded toward positive infinity
 * (FLOAT_TO_SIGNED_INT_ROUND_UP).
 */
public final class ExtendedToIntCeil extends CompositeExpression {

	public ExtendedToIntCeil(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		if (Config.INSTANCE.foldConstants) {
			if (this.getChild(0) instanceof FloatConstant) {
				FloatConstant c = (FloatConstant) this.getChild(0);
				return new IntConstant(c.getValue().toBitVecRounded(size.getSize(), RoundingMode.UP_TO_POS_INF));
			}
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
		return SizeRule.TYPE_CONVERSION_STRICT;
	}
}
