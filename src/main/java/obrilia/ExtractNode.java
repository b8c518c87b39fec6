package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * The part (EXTRACT) of a constructed value that the name in the second child selects.
 */
public final class ExtractNode extends CompositeExpression {

	public ExtractNode(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		// A part taken from a constructed value is the value given for that name.
		if (getChild(0) instanceof NamedExprList && getChild(1) instanceof NameExp) {
			return ((NamedExprList) getChild(0)).findPart(((NameExp) getChild(1)).getName());
		}
		return this;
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
