/*
 * Models a one-operand bitwise complement. During simplification it becomes the negated operand
 * plus -1 when a sum sits above or below it, and a constant operand folds to its complement.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class UnaryExpression extends CompositeExpression {

	public UnaryExpression(Collection collection) {
		super(collection);
		checkComplexity();
	}
	public UnaryExpression(Expression2 operand) {
		super(operand);
		checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List parents) {
		// Return "~x" as "(-x) + (-1)" to make tracking easier
		if ((parents.size() >= 2 && (parents.get(parents.size() - 2) instanceof SumOperation)) || this.getChild(0) instanceof SumOperation) {
			NegationExpr negation = new NegationExpr(this.getChild(0));
			negation.addEqualTrait(this.getChild(0));
			IntConstant minusc1 = OperandParser.constantOf(-1L, negation);
			negation.addEqualTrait(this);
			minusc1.addEqualTrait(this);
			return new SumOperation(negation, minusc1);
		} else {
			return this;
		}
	}

	@Override
	protected Expression2 simplifyAllNumbers(List numbers) {
		assert numbers.size() == 1;
		final IntConstant child = (IntConstant) numbers.get(0);
		// A constant operand folds directly, so ~5 yields -6.
		final IntConstant newConstant = new IntConstant(child.getNumber().not());
		return newConstant;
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
