package obrilia;

import java.util.Collection;

/**
 * N-ary where all childs need have the same bytesize as this node
 */
public abstract class SameSizeNary extends CompositeExpression
{
    protected SameSizeNary(Collection<? extends Expression2> childs)
    {
        super(childs);
    }

    protected SameSizeNary(Expression2... childs)
    {
        super(childs);
    }

    /**
     * The children of a node that needs at least two operands: first, second, then the rest.
     */
    protected static Collection<Expression2> of(Expression2 first, Expression2 second, Expression2[] rest)
    {
        return concatArgs(first, second, rest);
    }

    @Override
    protected final void checkComplexity()
    {
        super.checkComplexity();
        // Records the same-size trait for each child; it runs after the base check, once each
        // subclass constructor calls it.
        for (Expression2 child : getChildren())
        {
            addEqualTrait(child);
        }
    }

    @Override
    public SizeRule sizeRule()
    {
        return SizeRule.SAME_SIZE_AS_PARENT;
    }

    @Override
    public ChildCountRule childrenRule()
    {
        return ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE;
    }
}
