/*
 * Rewrites three arithmetic patterns as ShiftBits extractions with a recursive replacer over every
 * expression. The patterns are a BitwiseAnd with a contiguous-ones mask constant, a ShiftExpr with
 * a single-bit constant operand, and a MulExpr whose second operand is a power of two. Each helper
 * returns null when its pattern does not match. The lambda then tries the next check and finally
 * returns the expression unchanged.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

public class DivCleanupPass extends DecompilerPass {

    public DivCleanupPass() {
        super("to_extract_bits", "convert to extract-bits", DumpLevel.STATEMENTS);
    }

    @Override
    public void run(MethodContext ctx, Decompiler root) {
        root.applyVisitor(new ContextualReplacer(false, false, true,
            new RecursiveReplacer(true, (expr) -> {
                if (expr instanceof BitwiseAnd) {
                    Expression2 newExpr = simplifyConcatBitRange((BitwiseAnd) expr);
                    if (newExpr != null)
                        return newExpr;
                }

                if (expr instanceof ShiftExpr) {
                    Expression2 newExpr = simplifyConcatLowBits((ShiftExpr) expr);
                    if (newExpr != null)
                        return newExpr;
                }

                if (expr instanceof MulExpr) {
                    Expression2 newExpr = simplifyShiftedExtract((MulExpr) expr);
                    if (newExpr != null)
                        return newExpr;
                }

                return expr;
            })));
    }

    private Expression2 simplifyShiftedExtract(MulExpr expr) {
        assert expr.childCount() == 2;
        // Only the second operand is tested, so a power-of-two constant in first position is not
        // matched.
        Expression2 term2 = expr.getChild(1);

        if (term2 instanceof IntConstant) {
            IntConstant cst = (IntConstant) term2;

            if (cst.getNumber().popCount() == 1) {
                // Only one bit set. "pow-2" or "1 << x"

                int bitIndex = cst.getNumber().onlyBitIndex();
                // Example: a 4-byte MulExpr by 8 gives bitIndex 3 and sourceSize 32, and so
                // shiftBy(x, 29, 3, 0).
                int sourceSize = expr.size.getBytes() * 8;

                // A factor of 1 has bitIndex 0, and null is returned for it.
                if (bitIndex > 0) {
                    // Generate a new shift expression
                    int shiftLeftBy = sourceSize - bitIndex;
                    int sizeAfterReduction = bitIndex;

                    return ShiftBits.shiftBy(expr.getChild(0), shiftLeftBy, sizeAfterReduction, 0);
                }
            }
        }

        return null;    // Can't simplify
    }

    private Expression2 simplifyConcatLowBits(ShiftExpr expr) {
        // See if any of the values can be moved into 'lowerBits'
        int lowerBits = 0;
        List<Expression2> newChildren = new ArrayList<>();
        for (Expression2 it : expr.getChildren()) {
            // Once lowerBits is set, later constants are kept as ordinary operands, so only the
            // first power-of-two factor is absorbed.
            if (lowerBits == 0 && it instanceof IntConstant) {
                // It's a constant..
                IntConstant cst = (IntConstant) it;

                if (cst.getNumber().popCount() == 1) {
                    // Only one bit set. "pow-2" or "1 << x"
                    // A factor of 1 is only dropped, it adds no lower bits.

                    int bitIndex = cst.getNumber().onlyBitIndex();

                    if (bitIndex > 0) {
                        lowerBits = bitIndex;
                    }

                    continue;   // Don't include in 'newChildren' list
                }
            }

            newChildren.add(it);
        }

        // If the only single-bit constant was 1, lowerBits is still 0 and null is returned, so the
        // original expression, including the 1, is kept.
        if (lowerBits > 0) {
            Expression2 newShiftedExpr;

            // A single remaining operand is used directly. Otherwise the rest stay together in a
            // new ShiftExpr.
            if (newChildren.size() == 1) {
                newShiftedExpr = newChildren.get(0);
            } else {
                newShiftedExpr = new ShiftExpr(newChildren);
                newShiftedExpr.addEqualTrait(expr);
            }

            // Example: a 2-byte ShiftExpr with constant 4 gives lowerBits 2 and sourceSize 16, so
            // the result is shiftBy(rest, 14, 0, 2).
            int sourceSize = expr.size.getBytes() * 8;
            int shiftLeftBy = sourceSize - lowerBits;

            return ShiftBits.shiftBy(newShiftedExpr, shiftLeftBy, 0, lowerBits);
        }

        return null;
    }

    private Expression2 simplifyConcatBitRange(BitwiseAnd expr) {
        // See if any of the values is a contiguous bit mask
        int bitRangeSize = 0;
        // -1 means no mask has been found yet. It is only read after bitRangeSize has become
        // positive.
        int bitRangeOffset = -1;
        List<Expression2> newChildren = new ArrayList<>();
        for (Expression2 it : expr.getChildren()) {
            // Only the first contiguous-ones constant becomes the mask, and any further constants
            // stay operands.
            if (bitRangeSize == 0 && it instanceof IntConstant) {
                // It's a constant..
                IntConstant cst = (IntConstant) it;

                if (cst.getNumber().isContiguousOnes()) {
                    // Example: mask 0xF0 gives size 4 and offset 4, leading to shiftBy(x, 4, 4,
                    // 4).
                    bitRangeSize = cst.getNumber().popCount();
                    bitRangeOffset = cst.getNumber().lowestSetBitIndex();

                    continue;   // Don't include in 'newChildren' list
                }
            }

            newChildren.add(it);
        }

        if (bitRangeSize > 0) {
            Expression2 ret;

            // With one operand left, the AND disappears entirely. Otherwise a reduced BitwiseAnd
            // keeps the rest.
            if (newChildren.size() == 1) {
                ret = newChildren.get(0);
            } else {
                ret = new BitwiseAnd(newChildren);
                ret.addEqualTrait(expr);
            }

            return ShiftBits.shiftBy(ret, bitRangeSize, bitRangeOffset, bitRangeOffset);
        }

        return null;
    }

}
