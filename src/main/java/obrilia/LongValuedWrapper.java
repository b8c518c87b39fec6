/*
 * A one-child composite expression that reports its child's constant value as its own and is never
 * rewritten during simplification. SumOperation builds it around a WrappedValue holding a code
 * address when it folds a constant into that address.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public final class LongValuedWrapper extends CompositeExpression {

    public LongValuedWrapper(final Collection<Expression2> children) { super(children); checkComplexity(); }

    public LongValuedWrapper(final Expression2 child0) {
        super(child0);
        // With assertions on, this constructor requires a Tagged child; the collection constructor
        // has no such check.
        assert child0 instanceof Tagged;
        checkComplexity();
    }

    @Override
    protected Expression2 simplifyChildren(final List<Expression2> children) { return this; }

    @Nullable
    @Override
    public Long getConstantLong() {
        // Delegates to the only child, so the result is null whenever the child has no constant
        // long value.
        return getChild(0).getConstantLong();
    }

    @Override
    public ChildBoolRule getAltDefaultSize() { return ChildBoolRule.CHILDREN_NO_BOOLS; }

    @Override
    public ArityKind childCountRule() { return ArityKind.EXACTLY_ONE; }

    @Override
    public ChildCountRule childrenRule() { return ChildCountRule.CHILDREN_NO_RESTRICTION; }

    @Override
    public SizeRule sizeRule() { return SizeRule.NO_RESTRICTION; }
}
