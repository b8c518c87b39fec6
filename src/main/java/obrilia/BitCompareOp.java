/*
 * Tests one bit of a value, with child 0 as the bit index and child 1 as the value. Two constants
 * fold to a boolean through testBitAt. A constant index into a BoolsToBytes value selects that
 * bit's boolean directly. An index equal to the value's top bit becomes a signed less-than-zero
 * comparison.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class BitCompareOp extends CompositeExpression
{
    public BitCompareOp(Collection<? extends Expression2> childs)
    {
        super(childs);
        checkComplexity();
    }

    public BitCompareOp(Expression2 trueValue, Expression2 a)
    {
        super(trueValue, a);
        checkComplexity();
    }

    @Override
    protected Expression2 simplifyAllNumbers(List<BoolAtom> nums)
    {
        assert nums.size() == 2;
        IntConstant bit = (IntConstant) nums.get(0);
        IntConstant a = (IntConstant) nums.get(1);

        // testBitAt may answer null, and then the node is kept as it is rather than turned into a
        // constant.
        Boolean val = a.getNumber().testBitAt(bit.getNumber());
        if (val == null) {
            return this;
        }
        return OperandParser.boolConstant(val);
    }

    @Override
    protected Expression2 simplifyChildren(List<Expression2> childs)
    {
        //   (msb index, a)               ==> a <s 0   // the sign bit of a
        //   (n, BoolsToBytes(b0, b1, ..)) ==> bn

        Expression2 child0 = getChild(0);
        Expression2 child1 = getChild(1);

        // This check runs before the top-bit case, so even a top-bit index on a BoolsToBytes value
        // returns the stored boolean instead of building a comparison.
        if ((child1 instanceof BoolsToBytes) && (child0 instanceof IntConstant))
        {
            BoolsToBytes boo = (BoolsToBytes) child1;
            int val = (int) ((IntConstant)child0).getUnsignedValue();
            assert (val < boo.childCount());

            return boo.getChild(val);
        }
        else if ((child0 instanceof IntConstant) && ((int)((IntConstant)child0).getUnsignedValue() == child1.size.getSize()*8 -1)) {
            return new ComparisonSimplifier(CondCode.SIGNED_LESS, child1, OperandParser.longConstant(0, child1));
        }

        return this;
    }

    @Override
    public ChildBoolRule getAltDefaultSize()
    {
        return ChildBoolRule.CHILDREN_NO_BOOLS;
    }

    @Override
    public ArityKind childCountRule()
    {
        return ArityKind.EXACTLY_TWO;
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
