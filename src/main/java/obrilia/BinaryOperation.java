/*
 * A two-child composite expression that is never rewritten during simplification. Its rule methods
 * declare exactly two children, no boolean children, and no restriction on child sizes or on its
 * own size.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class BinaryOperation extends CompositeExpression {
    public BinaryOperation(final Collection<Expression2> children) { super(children); checkComplexity();}

    public BinaryOperation(final Expression2 child0, final Expression2 child1) { super(child0, child1); checkComplexity(); }

    @Override
    protected Expression2 simplifyChildren(List<Expression2> children) { return this; }

    @Override
    public ChildBoolRule getAltDefaultSize() { return ChildBoolRule.CHILDREN_NO_BOOLS; }

    @Override
    public ArityKind childCountRule() { return ArityKind.EXACTLY_TWO; }

    @Override
    public ChildCountRule childrenRule() { return ChildCountRule.CHILDREN_NO_RESTRICTION; }

    @Override
    public SizeRule sizeRule() { return SizeRule.NO_RESTRICTION; }
}
