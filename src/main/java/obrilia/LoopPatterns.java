/*
 * Matches two fixed expression-tree shapes and extracts their leaf operands. Both matchers descend
 * top-down, checking each node's class and exact child count, and they compare repeated
 * sub-expressions with equals so that branches which should share a value really do. matchLoop
 * packs five pieces into a LoopCondition, and matchCondition packs four into a ForLoopMatch.
 * Either one returns null at the first mismatch, with no partial result. The helper
 * indexOfOtherDivNode lets matchCondition pick two distinct DivNode operands of one sum.
 */
package obrilia;

public final class LoopPatterns {
    private LoopPatterns() {
        super();
    }

    /**
     * Accepted shape, with {} marking operands found by class and [] marking operands read by
     * position: MulExpr[SumOperation{TypeConversionExpr(MulExpr[ShiftExpr{ResizeExpr(source),
     * shiftOperand}, innerFactor]),
     * MulExpr[SumOperation{DivNode{TypeConversionExpr(MulExpr[ShiftExpr{ResizeExpr(source),
     * shiftOperand}, innerFactor]), -1}, source}, outerFactor]}, loopFactor]. Every node must have
     * exactly the number of children shown.
     */
    public static LoopCondition matchLoop(final MulExpr loop) {
        if (loop.childCount() != 2) return null;
        if (!(loop.getChild(0) instanceof SumOperation)) return null;
        final SumOperation firstSum = (SumOperation) loop.getChild(0);
        if (firstSum.childCount() != 2) return null;
        // Sum, shift and div operands are located by class, so either operand order matches, and a
        // -1 index rejects the tree. MulExpr operands, by contrast, are read by fixed position.
        int conversionIndex = firstSum.indexOfSingleChildOfClass(TypeConversionExpr.class);
        if (conversionIndex == -1) return null;
        if (!(firstSum.getChild(conversionIndex) instanceof TypeConversionExpr)) return null;
        final TypeConversionExpr conversion = (TypeConversionExpr) firstSum.getChild(conversionIndex);
        if (conversion.childCount() != 1) return null;
        if (!(conversion.getChild(0) instanceof MulExpr)) return null;
        final MulExpr innerMul = (MulExpr) conversion.getChild(0);
        if (innerMul.childCount() != 2) return null;
        if (!(innerMul.getChild(0) instanceof ShiftExpr)) return null;
        final ShiftExpr shift = (ShiftExpr) innerMul.getChild(0);
        if (shift.childCount() != 2) return null;
        int resizeIndex = shift.indexOfSingleChildOfClass(ResizeExpr.class);
        if (resizeIndex == -1) return null;
        if (!(shift.getChild(resizeIndex) instanceof ResizeExpr)) return null;
        final ResizeExpr resize = (ResizeExpr) shift.getChild(resizeIndex);
        if (resize.childCount() != 1) return null;
        // source is tested twice more below: under the second ResizeExpr and as the last operand
        // of secondSum.
        final Expression2 source = resize.getChild(0);
        // This takes the child of the shift that is not the resize found at resizeIndex.
        final Expression2 shiftOperand = shift.getChild(NodeUtils.remainingIndex(shift.childCount(), new int[]{resizeIndex}));
        final Expression2 innerFactor = innerMul.getChild(1);
        // This looks up the other operand of firstSum by class as well. The instanceof check below
        // still guards against the lookup returning a child of the wrong type.
        int outerMulIndex = firstSum.indexOfSingleChildOfClass(MulExpr.class);
        if (outerMulIndex == -1) return null;
        if (!(firstSum.getChild(outerMulIndex) instanceof MulExpr)) return null;
        final MulExpr outerMul = (MulExpr) firstSum.getChild(outerMulIndex);
        if (outerMul.childCount() != 2) return null;
        if (!(outerMul.getChild(0) instanceof SumOperation)) return null;
        final SumOperation secondSum = (SumOperation) outerMul.getChild(0);
        if (secondSum.childCount() != 2) return null;
        int divIndex = secondSum.indexOfSingleChildOfClass(DivNode.class);
        if (divIndex == -1) return null;
        if (!(secondSum.getChild(divIndex) instanceof DivNode)) return null;
        final DivNode div = (DivNode) secondSum.getChild(divIndex);
        if (div.childCount() != 2) return null;
        int repeatConversionIndex = div.indexOfSingleChildOfClass(TypeConversionExpr.class);
        if (repeatConversionIndex == -1) return null;
        if (!(div.getChild(repeatConversionIndex) instanceof TypeConversionExpr)) return null;
        final TypeConversionExpr repeatConversion = (TypeConversionExpr) div.getChild(repeatConversionIndex);
        if (repeatConversion.childCount() != 1) return null;
        if (!(repeatConversion.getChild(0) instanceof MulExpr)) return null;
        final MulExpr repeatMul = (MulExpr) repeatConversion.getChild(0);
        if (repeatMul.childCount() != 2) return null;
        if (!(repeatMul.getChild(0) instanceof ShiftExpr)) return null;
        final ShiftExpr repeatShift = (ShiftExpr) repeatMul.getChild(0);
        if (repeatShift.childCount() != 2) return null;
        int repeatResizeIndex = repeatShift.indexOfSingleChildOfClass(ResizeExpr.class);
        if (repeatResizeIndex == -1) return null;
        if (!(repeatShift.getChild(repeatResizeIndex) instanceof ResizeExpr)) return null;
        final ResizeExpr repeatResize = (ResizeExpr) repeatShift.getChild(repeatResizeIndex);
        if (repeatResize.childCount() != 1) return null;
        // The second chain is matched piece by piece. Only its leaves must equal source,
        // shiftOperand and innerFactor; its inner nodes only need the same classes, so their own
        // fields are not compared here.
        if (!repeatResize.getChild(0).equals(source)) return null;
        if (!repeatShift.getChild(NodeUtils.remainingIndex(repeatShift.childCount(), new int[]{repeatResizeIndex})).equals(shiftOperand)) return null;
        if (!repeatMul.getChild(1).equals(innerFactor)) return null;
        // The remaining operand of the DivNode must be the constant -1.
        if (!div.getChild(NodeUtils.remainingIndex(div.childCount(), new int[]{repeatConversionIndex})).isConstantValue(-1L)) return null;
        // The second operand of secondSum must be the same source expression seen under the first
        // resize.
        if (!secondSum.getChild(NodeUtils.remainingIndex(secondSum.childCount(), new int[]{divIndex})).equals(source)) return null;
        final Expression2 outerFactor = outerMul.getChild(1);
        final Expression2 loopFactor = loop.getChild(1);

        // loopFactor is the right operand of the top MulExpr and outerFactor is the right operand
        // of outerMul, passed in this argument order.
        return new LoopCondition(innerFactor, outerFactor, loopFactor, shiftOperand, source);
    }

    /**
     * Accepted shape, in the same notation:
     * SumOperation{DivNode{BoolToBits(ComparisonSimplifier[compared, CompareConstant SIGNED_LESS,
     * 0]), divOperand},
     * DivNode{ArithShiftRight[TypeConversionExpr(MulExpr[DivNode{ResizeNode(compared),
     * innerDivOperand}, mulFactor]), 1], divOperand}, compared}.
     */
    public static ForLoopMatch matchCondition(final SumOperation condition) {
        if (condition.childCount() != 3) return null;
        // Roles follow position. The first DivNode child must take the BoolToBits shape and the
        // next DivNode the shift shape; if the two are swapped, the match returns null.
        int boolDivIndex = indexOfOtherDivNode(condition, -1);
        if (boolDivIndex == -1) return null;
        if (!(condition.getChild(boolDivIndex) instanceof DivNode)) return null;
        final DivNode boolDiv = (DivNode) condition.getChild(boolDivIndex);
        if (boolDiv.childCount() != 2) return null;
        int boolIndex = boolDiv.indexOfSingleChildOfClass(BoolToBits.class);
        if (boolIndex == -1) return null;
        if (!(boolDiv.getChild(boolIndex) instanceof BoolToBits)) return null;
        final BoolToBits boolToBits = (BoolToBits) boolDiv.getChild(boolIndex);
        if (boolToBits.childCount() != 1) return null;
        if (!(boolToBits.getChild(0) instanceof ComparisonSimplifier)) return null;
        ComparisonSimplifier comparison = (ComparisonSimplifier) boolToBits.getChild(0);
        if (comparison.childCount() != 3) return null;
        final Expression2 compared = comparison.getChild(0);
        if (!(comparison.getChild(1) instanceof CompareConstant)) return null;
        // Only SIGNED_LESS against the constant 0 matches, so the test is compared < 0 read as
        // signed. UNSIGNED_LESS, or the same test written with its operands mirrored, is rejected.
        if (((CompareConstant) comparison.getChild(1)).getOp() != CondCode.SIGNED_LESS) return null;
        if (!comparison.getChild(2).isConstantValue(0L)) return null;
        final Expression2 divOperand = boolDiv.getChild(NodeUtils.remainingIndex(boolDiv.childCount(), new int[]{boolIndex}));
        // This looks up a DivNode child other than the one at boolDivIndex, so the two DivNode
        // references are distinct operands.
        int shiftDivIndex = indexOfOtherDivNode(condition, boolDivIndex);
        if (shiftDivIndex == -1) return null;
        if (!(condition.getChild(shiftDivIndex) instanceof DivNode)) return null;
        final DivNode shiftDiv = (DivNode) condition.getChild(shiftDivIndex);
        if (shiftDiv.childCount() != 2) return null;
        int shiftIndex = shiftDiv.indexOfSingleChildOfClass(ArithShiftRight.class);
        if (shiftIndex == -1) return null;
        if (!(shiftDiv.getChild(shiftIndex) instanceof ArithShiftRight)) return null;
        final ArithShiftRight shiftRight = (ArithShiftRight) shiftDiv.getChild(shiftIndex);
        if (shiftRight.childCount() != 2) return null;
        if (!(shiftRight.getChild(0) instanceof TypeConversionExpr)) return null;
        final TypeConversionExpr conversion = (TypeConversionExpr) shiftRight.getChild(0);
        if (conversion.childCount() != 1) return null;
        if (!(conversion.getChild(0) instanceof MulExpr)) return null;
        final MulExpr mulExpr = (MulExpr) conversion.getChild(0);
        if (mulExpr.childCount() != 2) return null;
        if (!(mulExpr.getChild(0) instanceof DivNode)) return null;
        final DivNode innerDiv = (DivNode) mulExpr.getChild(0);
        if (innerDiv.childCount() != 2) return null;
        int resizeIndex = innerDiv.indexOfSingleChildOfClass(ResizeNode.class);
        if (resizeIndex == -1) return null;
        if (!(innerDiv.getChild(resizeIndex) instanceof ResizeNode)) return null;
        final ResizeNode resize = (ResizeNode) innerDiv.getChild(resizeIndex);
        if (resize.childCount() != 1) return null;
        // The resized value must be compared itself, which ties the shift branch to the comparison
        // branch.
        if (!resize.getChild(0).equals(compared)) return null;
        final Expression2 innerDivOperand = innerDiv.getChild(NodeUtils.remainingIndex(innerDiv.childCount(), new int[]{resizeIndex}));
        final Expression2 mulFactor = mulExpr.getChild(1);
        // The ArithShiftRight amount must be the constant 1.
        if (!shiftRight.getChild(1).isConstantValue(1L)) return null;
        // Both DivNodes must share the same other operand, divOperand.
        if (!shiftDiv.getChild(NodeUtils.remainingIndex(shiftDiv.childCount(), new int[]{shiftIndex})).equals(divOperand)) return null;
        // The third operand is the one at neither boolDivIndex nor shiftDivIndex, and it must again
        // equal the compared value.
        if (!condition
                .getChild(NodeUtils.remainingIndex(condition.childCount(), new int[]{boolDivIndex, shiftDivIndex})).equals(compared))
            return null;
        // Maps divOperand to counter, mulFactor to bound, innerDivOperand to increment and
        // compared to initial.
        return new ForLoopMatch(divOperand, mulFactor, innerDivOperand, compared);
    }

    /**
     * Returns the index of the first DivNode child other than excluded, scanning left to right;
     * passing -1 skips nothing, since indices start at 0. For children [DivNode, X, DivNode],
     * excluded -1 gives 0 and excluded 0 gives 2.
     */
    private static int indexOfOtherDivNode(final SumOperation node, final int excluded) {
        for (int i = 0; i < node.childCount(); i++) {
            if (i != excluded && node.getChild(i) instanceof DivNode) return i;
        }
        return -1;
    }
}
