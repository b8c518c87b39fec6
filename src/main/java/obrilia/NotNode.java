/*
 * One-child node with no size restriction whose simplification runs without checking
 * Config.INSTANCE.foldConstants. A FloatConstant child becomes a BooleanConstant that is true only
 * for NaN. A ZeroExtendExpr child is unwrapped, so the node applies directly to the narrower
 * value.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class NotNode extends CompositeExpression {

	public NotNode(Collection<Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public NotNode(Expression2 child0) {
		super(child0);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		assert this.childCount() == 1;

		// NOT a::float
		if(this.getChild(0) instanceof FloatConstant) {
			FloatConstant a = (FloatConstant) this.getChild(0);
			return new BooleanConstant(a.getValue().isNaN());
		}

		// The zero-extension is dropped without any size check, and the new NotNode takes the
		// unextended child.
		if(this.getChild(0) instanceof ZeroExtendExpr) {
			ZeroExtendExpr a = (ZeroExtendExpr) this.getChild(0);
			Expression2 child = a.getChild(0);
			return new NotNode(child);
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
		return SizeRule.NO_RESTRICTION;
	}
}
