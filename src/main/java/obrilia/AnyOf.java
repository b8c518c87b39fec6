/*
 * Expression node over two or more equal-sized, non-boolean children, rewritten by
 * simplifyChildren one step per call. It moves a BoolAtom to the front of a two-child node, merges
 * all FloatConstant children into one, and flattens nested AnyOf children. Each rewrite returns a
 * new node, and the later rewrites are skipped in that call.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class AnyOf extends CompositeExpression {
	public AnyOf(Collection<Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public AnyOf(Expression2 child0, Expression2 child1) {
		super(child0, child1);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		// 2 input args
		if (this.childCount() == 2) {
			// x anyof y -> y anyof x

			if (!(this.getChild(0) instanceof BoolAtom)) {
				// Swaps only when exactly the second child is a BoolAtom, so after a swap the rule
				// no longer matches and two BoolAtoms stay in place.
				if (this.getChild(1) instanceof BoolAtom) {
					return new AnyOf(this.getChild(1), this.getChild(0));
				}
			}
		}

		//  combine all constants  -> 0.5 and 0.5 -> 1.0

		if (Config.INSTANCE.foldConstants) {

			List<FloatConstant> children = new ArrayList<>();
			List<Expression2> others = new ArrayList<>();

			for (Expression2 child : getChildren()) {
				if (child instanceof FloatConstant) {
					children.add((FloatConstant) child);
				} else {
					others.add(child);
				}
			}
			// Folding needs at least two constants, and a single constant stays a normal child;
			// e.g. children (x, 0.5, 0.5) give others [x, 1.0] and a new AnyOf(x, 1.0).
			if (children.size() >= 2) {

				CompareOps constantValue = children.remove(0).getValue();
				for (FloatConstant b : children) {
					constantValue = constantValue.add(b.getValue());
				}

				FloatConstant result = new FloatConstant(constantValue);
				// The merged constant takes this node's equal traits and goes after the
				// non-constant children.
				result.addEqualTrait(this);
				others.add(result);


				// If every child was a constant, the merged constant replaces the whole node.
				if (others.size() == 1) {
					return others.get(0);
				}
				return new AnyOf(others);
			}
		}
		// (a anyof b) anyof c -> a anyof b anyof c

		if (Config.INSTANCE.foldConstants) {

			// Flattens one level: the children of a nested AnyOf are spliced in at its position in
			// order, and any AnyOf among them is not expanded in this call.
			List<Expression2> newChildren = new ArrayList<>();
			boolean changed = false;
			for (Expression2 child : getChildren()) {
				if (child instanceof AnyOf) {
					changed = true;
					newChildren.addAll(((AnyOf) child).getChildren());
				} else {
					newChildren.add(child);
				}
			}
			if (changed) {
				return new AnyOf(newChildren);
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
		return ArityKind.AT_LEAST_TWO;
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
