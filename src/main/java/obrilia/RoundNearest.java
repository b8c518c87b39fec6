/*
 * One-child node that, with constant folding on, turns a FloatConstant child into a new
 * FloatConstant rounded with RoundingMode.TO_NEAREST_INT; any other child leaves the node
 * unchanged. Its size equals its parent's, and its child may not be a boolean.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class RoundNearest extends CompositeExpression {

	public RoundNearest(Collection<Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public RoundNearest(Expression2 child0) {
		super(child0);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		// Guards the getChild(0) access below; the arity rule also demands exactly one child.
		assert this.childCount() == 1;
		if(Config.INSTANCE.foldConstants) {
			if (this.getChild(0) instanceof FloatConstant) {
				FloatConstant c = (FloatConstant) this.getChild(0);
				return new FloatConstant(c.getValue().roundedTo(RoundingMode.TO_NEAREST_INT));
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
		return SizeRule.SAME_SIZE_AS_PARENT;
	}
}
