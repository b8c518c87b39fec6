package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * A named part (NAMED): the first child is the name, the second the value.
 */
public final class KeyValueExpr extends CompositeExpression {

	public KeyValueExpr(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public KeyValueExpr(NameExp name, Expression2 value) {
		super(name, value);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		return this;
	}

	public String getName() {
		return ((NameExp) getChild(0)).getName();
	}

	/**
	 * The value that the name stands for.
	 */
	public Expression2 getNamedValue() {
		return getChild(1);
	}

	@Override
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.MIXED;
	}

	@Override
	public ArityKind childCountRule() {
		return ArityKind.EXACTLY_TWO;
	}

	@Override
	public ChildCountRule childrenRule() {
		return ChildCountRule.CHILDREN_NO_RESTRICTION;
	}

	@Override
	public SizeRule sizeRule() {
		return SizeRule.NO_RESTRICTION;
	}
}
