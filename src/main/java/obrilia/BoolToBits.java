/*
 * Turns a single boolean child into a wider bit vector holding 0 or 1. A constant child is folded
 * into an IntConstant of this node's own width.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Converts a boolean to a bitvector
 */
public class BoolToBits extends CompositeExpression
{
    public BoolToBits(Collection<? extends Expression2> childs)
    {
        super(childs);
        checkComplexity();
    }

    public BoolToBits(Expression2 a)
    {
        super(a);
        checkComplexity();
    }

    @Override
    protected Expression2 simplifyChildren(List<Expression2> childs)
    {
        // A terminal found among the children replaces the node before any size checks.
        Expression2 term = findTerminal();
        if (term != null) {
            return term;
        }

        Expression2 child = getChild(0);
        // The child must be a single bit while this node is wider than one bit.
        assert (child.size == ValueType.Bit);
        assert (size != ValueType.Bit);

        if (child instanceof BooleanConstant) {
            BooleanConstant booleanConstant = (BooleanConstant) child;

            // The width comes from this node, not the child: true in a 4-byte node becomes 1
            // stored in 4 bytes, and false becomes 0.
            BitVector i = BitVector.ofWidthLong(size.getSize(), booleanConstant.getValue() ? 1 : 0);
            IntConstant n = new IntConstant(i);
            n.addEqualTrait(this);
            return n;
        }

        return this;
    }

    @Override
    public ChildBoolRule getAltDefaultSize()
    {
        return ChildBoolRule.CHILDREN_ONLY_BOOLS;
    }

    @Override
    public ArityKind childCountRule()
    {
        return ArityKind.EXACTLY_ONE;
    }

    @Override
    public ChildCountRule childrenRule()
    {
        return ChildCountRule.ONLY_ONE_CHILD;
    }

    @Override
    public SizeRule sizeRule()
    {
        return SizeRule.TYPE_CONVERSION_STRICT;
    }
}
