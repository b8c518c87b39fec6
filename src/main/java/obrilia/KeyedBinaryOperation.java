/*
 * A two-child composite expression with the same rules as the indexed variant: exactly two
 * non-boolean children, no size restrictions, and no rewriting during simplification.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class KeyedBinaryOperation extends CompositeExpression {
    public KeyedBinaryOperation(final Collection<Expression2> children) { super(children); checkComplexity(); }

    /**
     * The second child is typed as NameExp here, but the collection constructor does not check it.
     */
    public KeyedBinaryOperation(final Expression2 child0, final NameExp child1) { super(child0, child1); checkComplexity(); }

    @Override
    protected Expression2 simplifyChildren(final List<Expression2> children) { return this; }

    @Override
    public ChildBoolRule getAltDefaultSize() { return ChildBoolRule.CHILDREN_NO_BOOLS; }

    @Override
    public ArityKind childCountRule() { return ArityKind.EXACTLY_TWO; }

    @Override
    public ChildCountRule childrenRule() { return ChildCountRule.CHILDREN_NO_RESTRICTION; }

    @Override
    public SizeRule sizeRule() { return SizeRule.NO_RESTRICTION; }
}
