/*
 * One-child conversion to an integer under the TYPE_CONVERSION_STRICT size rule. Simplification
 * first drops a ZeroExtendExpr around the child, whether or not Config.INSTANCE.foldConstants is
 * set. With folding on, a FloatConstant child becomes an IntConstant sized to this node and
 * rounded with RoundingMode.DOWN_TO_NEG_INF.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public class ToIntNode extends CompositeExpression {

	public ToIntNode(Collection<Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public ToIntNode(Expression2 child0) {
		super(child0);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		assert this.childCount() == 1;
		Expression2 child = this.getChild(0);
		// Unwrapping is checked before folding, and the new ToIntNode takes the unextended child
		// directly.
		if(child instanceof ZeroExtendExpr) {
			ZeroExtendExpr a = (ZeroExtendExpr) child;
			return new ToIntNode(a.getChild(0));
		}
		if (Config.INSTANCE.foldConstants) {
			if (this.getChild(0) instanceof FloatConstant) {
				FloatConstant c = (FloatConstant) this.getChild(0);
				// size.getSize() is this node's size, so the rounded value is produced at the
				// target width rather than the float's.
				return new IntConstant(c.getValue().toBitVecRounded(size.getSize(), RoundingMode.DOWN_TO_NEG_INF));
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
