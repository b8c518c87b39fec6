package obrilia;

import java.util.Collection;

/**
 * Three-child node with no size rule. Its children may be either all boolean or all non-boolean.
 */
public abstract class TernaryOperation extends CompositeExpression {
    public TernaryOperation(final Collection<Expression2> children) { super(children); }

    /**
     * Each subclass must return a copy of its own concrete type with the negated comparison.
     */
    public abstract TernaryOperation negated();

    @Override
    public ChildBoolRule getAltDefaultSize() { return ChildBoolRule.EITHER_BOOLS_OR_NO_BOOLS; }

    @Override
    public ArityKind childCountRule() { return ArityKind.EXACTLY_THREE; }

    @Override
    public ChildCountRule childrenRule() { return ChildCountRule.CHILDREN_NO_RESTRICTION; }

    @Override
    public SizeRule sizeRule() { return SizeRule.NO_RESTRICTION; }
}
