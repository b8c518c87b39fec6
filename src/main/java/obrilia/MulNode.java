/*
 * Binary expression node with exactly two children of equal size, sized like its parent, whose
 * children may not be booleans. When Config.INSTANCE.foldConstants is on and both children are
 * FloatConstant, simplification replaces the node with one new FloatConstant; in every other case
 * it returns itself unchanged.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class MulNode extends CompositeExpression {

	public MulNode(Collection<Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public MulNode(Expression2 child0, Expression2 child1) {
		super(child0, child1);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		if(Config.INSTANCE.foldConstants) {
			// Only the two-constant case folds; a constant paired with any other kind of node is
			// left as it is.
			if(this.getChild(0) instanceof FloatConstant && this.getChild(1) instanceof FloatConstant) {
				FloatConstant a = (FloatConstant) this.getChild(0);
				FloatConstant b = (FloatConstant) this.getChild(1);
				return new FloatConstant(a.getValue().sub(b.getValue()));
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
		return ArityKind.EXACTLY_TWO;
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
