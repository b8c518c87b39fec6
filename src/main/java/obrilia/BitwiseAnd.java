/*
 * Simplifies a bitwise AND of two or more equally sized values; the operation is commutative and
 * duplicate operands are not allowed. simplifyChildren tries rewrites in a fixed order: a lone
 * operand, distribution over a two-way OrNode, masking a BoolsToBytes, a BoolToBits with a
 * constant, a ResizeExpr under a mask covering its inner bits, and finally splitOnCondition.
 * Constant pairs fold through combine, where all ones is the neutral operand and zero makes the
 * whole result zero.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class BitwiseAnd extends CompositeExpression implements Commutative, ExprCombiner
{
    /**
     * Builds left & right, except that equal operands give the operand itself, because x & x == x.
     */
    public static Expression2 simplifiedAnd(Expression2 left, Expression2 right)
    {
        if (left.equals(right)) {
            return left;
        }
        return new BitwiseAnd(FileUtils.listOf(left, right));
    }

    private final static Log log3 = Log.get(BitwiseAnd.class);

    public BitwiseAnd(Collection<? extends Expression2> childs)
    {
        super(childs);
        checkComplexity();
    }

    @Override
    protected boolean allowsDuplicates()
    {
        return false;
    }

    @Override
    protected Expression2 simplifyChildren(List<Expression2> childs)
    {
        reset();

        // With duplicates not allowed, an AND can be left with one operand, which is then the
        // whole result.
        if (childCount() == 1) {
            return getChild(0);
        }

        // A & (B | C) = (A&B) | (A&C)
        if (getChild(0) instanceof OrNode) {
            OrNode orNode = (OrNode) getChild(0);
            // Distribution is done only for a two-operand AND over a two-operand OR, e.g. A & (B |
            // C) becomes (A & B) | (A & C). The new ANDs get equal traits with the other operand
            // and with this node.
            if (orNode.childCount() == 2 && childCount() == 2) {
                Expression2 other = getChild(1);
                Expression2 orChild0 = orNode.getChild(0);
                Expression2 orChild1 = orNode.getChild(1);
                Expression2 lAnd =  BitwiseAnd.simplifiedAnd(orChild0, other);
                Expression2 rAnd =  BitwiseAnd.simplifiedAnd(orChild1, other);
                lAnd.addEqualTrait(other);
                rAnd.addEqualTrait(other);
                lAnd.addEqualTrait(this);
                rAnd.addEqualTrait(this);

                return OrNode.of(lAnd.copy(), rAnd.copy());
            }
        }
        // Mirror case with the OR on the right: (B | C) & A.
        if (getChild(1) instanceof OrNode) {
            OrNode orNode = (OrNode) getChild(1);
            if (orNode.childCount() == 2 && childCount() == 2) {
                Expression2 other = getChild(0);
                Expression2 orChild0 = orNode.getChild(0);
                Expression2 orChild1 = orNode.getChild(1);
                Expression2 lAnd =  BitwiseAnd.simplifiedAnd(orChild0, other);
                Expression2 rAnd =  BitwiseAnd.simplifiedAnd(orChild1, other);
                lAnd.addEqualTrait(other);
                rAnd.addEqualTrait(other);
                lAnd.addEqualTrait(this);
                rAnd.addEqualTrait(this);

                return OrNode.of(lAnd, rAnd);
            }
        }

        // BoolsToBytes and a constant
        if (getChild(0) instanceof BoolsToBytes && getChild(1) instanceof IntConstant)
        {
            BoolsToBytes boo2 = (BoolsToBytes) getChild(0);
            BitVector mask = ((IntConstant) getChild(1)).getNumber();
            assert boo2.size.getSize() == mask.byteSize();

            // Set bit to zero wherever mask is zero
            List<Expression2> newList = new ArrayList<>(boo2.getChildren());
            // Child i of the BoolsToBytes is taken as bit i, so a 1-byte mask 0x0F replaces bits 4
            // to 7 with false and keeps bits 0 to 3.
            for (int i = 0; i < mask.byteSize()*8; ++i)
            {
                if (!mask.testBit(i)) {
                    BooleanConstant boolle = new BooleanConstant(false);
                    boolle.setBitSize();
                    newList.set(i, boolle);
                }
            }

            return new BoolsToBytes(newList);
        }

        if ((getChild(0) instanceof BoolToBits) && (getChild(1) instanceof IntConstant)) {
            BoolToBits boolToBits = (BoolToBits) getChild(0);
            BitVector val = ((IntConstant)getChild(1)).getNumber();

            // Only bit 0 of the constant is tested, since BoolToBits yields 0 or 1. With bit 0 set
            // the value passes through; otherwise the result is zero.
            if (val.testBit(0)) {
                // Bit is true: Let BoolToBits decide the size
                Expression2 bb2bb = boolToBits.getChild(0);
                return new BoolToBits(bb2bb);
            }
            else {
                // Bit is false: Result is 0
                log3.warn("Strange AND case in " + this);
                return new IntConstant(BitVector.fromExprLong(this, 0));
            }
        }

        if (getChild(0) instanceof ResizeExpr && getChild(1) instanceof IntConstant)
        {
            ResizeExpr resizeBefore = (ResizeExpr) getChild(0);
            BitVector mask = ((IntConstant) getChild(1)).getNumber();
            Expression2 resizeBefore2 = resizeBefore.getChild(0);

            // trailingOnesMask is compared with a bit count. For a 1-byte inner operand with mask
            // 0xFF this gives 8 == 8, so the mask covers exactly the inner operand's bits and the
            // AND is dropped.
            if (mask.trailingOnesMask() == resizeBefore2.size.getSize()*8) {
                return resizeBefore;
            }
        }

        Expression2 split = splitOnCondition();
        if (split != null) {
            return split;
        }

        return this;
    }

    @Override
    public BoolAtom combine(BoolAtom left, BoolAtom right)
    {
        // Folds two constants by ANDing their bit vectors.
        BitVector l = ((IntConstant) left).getNumber();
        BitVector r = ((IntConstant) right).getNumber();
        return new IntConstant(l.and2(r));
    }

    @Override
    public boolean matchesLeft(BoolAtom left)
    {
        // All ones are the neutral operand.
        IntConstant leftConst = (IntConstant) left;
        return leftConst.getNumber().isAllOnes();
    }

    @Override
    public boolean matchesRight(BoolAtom right)
    {
        IntConstant rightConst = (IntConstant) right;
        // Zero makes the whole result zero.
        return rightConst.isZero();
    }

    @Override
    public ChildBoolRule getAltDefaultSize()
    {
        return ChildBoolRule.CHILDREN_NO_BOOLS;
    }

    @Override
    public ArityKind childCountRule()
    {
        return ArityKind.AT_LEAST_TWO;
    }

    @Override
    public ChildCountRule childrenRule()
    {
        return ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE;
    }


    @Override
    public SizeRule sizeRule()
    {
        return SizeRule.SAME_SIZE_AS_PARENT;
    }
}
