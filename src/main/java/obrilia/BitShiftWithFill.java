package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Sets a single bit of a value. The first child is the bit index, the second child
 * is the value and the third child is the boolean the bit is set to.
 * <p>
 * Only folded when all children are constants and the index lies within the value.
 */
public final class BitShiftWithFill extends CompositeExpression
{
    public BitShiftWithFill(Collection<? extends Expression2> childs)
    {
        super(childs);
        checkComplexity();
    }

    public BitShiftWithFill(Expression2 a, Expression2 shiftCount, Expression2 fillBit)
    {
        super(a, shiftCount, fillBit);
        checkComplexity();
    }

    @Override
    protected Expression2 simplifyChildren(List<Expression2> childs)
    {
        return this;
    }

    /**
     * Children are assumed to be index, value and bit constants in that order.
     */
    @Override
    protected Expression2 simplifyAllNumbers(List<BoolAtom> childs)
    {
        assert childs.size() == 3;
        IntConstant inta = (IntConstant) childs.get(0);
        IntConstant intb = (IntConstant) childs.get(1);
        BooleanConstant bit = (BooleanConstant) childs.get(2);

        // An index at or past the value's bit width is left unfolded. Example: a 4-byte value
        // allows indices 0 to 31.
        if (inta.getUnsignedValue() >= intb.size.getSize()*8) {
            return this;
        }

        BitVector shl = intb.getNumber().withBit(inta.getNumber(), bit.getValue());
        return new IntConstant(shl);
    }

    @Override
    public ChildBoolRule getAltDefaultSize()
    {
        return ChildBoolRule.MIXED;
    }

    @Override
    public ArityKind childCountRule()
    {
        return ArityKind.EXACTLY_THREE;
    }

    @Override
    public ChildCountRule childrenRule()
    {
        return ChildCountRule.CHILDREN_NO_RESTRICTION;
    }

    @Override
    public SizeRule sizeRule()
    {
        return SizeRule.NO_RESTRICTION;
    }

}
