package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Write to memory (STORE): the first child is the address, the second the value written.
 */
public final class LoadNode extends CompositeExpression {

	public LoadNode(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	/**
	 * A store has no value of its own, so it is void-sized.
	 */
	public LoadNode(Expression2 address, Expression2 value) {
		super(address, value);
		this.checkComplexity();
		setVoidSize();
	}

	/**
	 * A store writes memory: it is a side effect.
	 */
	@Override
	public boolean matchesLoose(ProgramData pd) {
		return true;
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		return this;
	}

	/**
	 * Simplifies the address and the value in place, so that equal addresses of two stores
	 * compare equal.
	 */
	public void canonicalize() {
		for (int i = 0; i < childCount(); i++) {
			Expression2 child = getChild(i);
			Expression2 simple = child.simplify();
			if (simple != child) {
				replaceChild(i, simple);
			}
		}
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
