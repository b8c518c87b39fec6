/*
 * Two-child node selecting a named part: the first child is the container and the second a
 * NameExp. When the container is a NamedExprList, simplification replaces the node with that
 * list's part for the name; otherwise the node stays.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class LookupNode extends CompositeExpression {
	public LookupNode(Collection<Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public LookupNode(Expression2 child0, NameExp child1) {
		super(child0, child1);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		Expression2 child0 = this.getChild(0);
		// The cast throws ClassCastException if the second child, which the collection constructor
		// does not check, is not a NameExp.
		NameExp name = (NameExp)this.getChild(1);
		if(child0 instanceof NamedExprList) {
			return ((NamedExprList)child0).findPart(name.getName());
		}
		return this;
	}

	@Override
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.CHILDREN_NO_BOOLS;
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
