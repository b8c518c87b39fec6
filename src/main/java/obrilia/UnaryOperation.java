/*
 * A one-child operation on a value of its parent's size. Simplification moves a negative constant
 * factor outward. When the child is an AssociativeExpr with a factor c below zero, the result is a
 * DivNode whose numerator is a new UnaryOperation on the repeated term and whose factor is the
 * absolute value of c. Any other child leaves the node unchanged.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class UnaryOperation extends CompositeExpression {
    public UnaryOperation(final Collection<Expression2> children) { super(children); checkComplexity(); }

    public UnaryOperation(final Expression2 child) { super(child); checkComplexity(); }

    @Override
    protected Expression2 simplifyChildren(final List<Expression2> children) {
        if (getChild(0) instanceof AssociativeExpr) {
            final AssociativeExpr op = (AssociativeExpr) getChild(0);
            // Only a negative factor triggers the rewrite; a positive or absent factor returns
            // this.
            if (op.hasConstantFactor() && op.constantFactor().getSignedValue() < 0) {
                final Expression2 numerator = op.repeatedTerm();
                final UnaryOperation newNumerator = new UnaryOperation(numerator);
                newNumerator.setParent(numerator);
                // For example, child DivNode(x, -3) becomes DivNode(UnaryOperation(x), 3).
                final IntConstant divisor = new IntConstant(op.constantFactor().getNumber().abs2());
                divisor.setParent(numerator);
                final AssociativeExpr newOp = new DivNode(newNumerator, divisor);
                newOp.setParent(numerator);
                return newOp;
            }
        }
        return this;
    }

    @Override
    public ChildBoolRule getAltDefaultSize() { return ChildBoolRule.CHILDREN_NO_BOOLS; }

    @Override
    public ArityKind childCountRule() { return ArityKind.EXACTLY_ONE; }

    @Override
    public ChildCountRule childrenRule() { return ChildCountRule.ONLY_ONE_CHILD; }

    @Override
    public SizeRule sizeRule() { return SizeRule.SAME_SIZE_AS_PARENT; }
}
