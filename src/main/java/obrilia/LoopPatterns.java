package obrilia;

public final class LoopPatterns {
    private LoopPatterns() {
        super();
    }

    /**
     * Matches one fixed expression shape and returns null as soon as any node count, node class or
     * shared operand differs. On success, the parts that recur in the shape are returned as a
     * LoopCondition.
     */
    public static LoopCondition matchLoop(final MulExpr loop) {
        if (loop.childCount() != 2) return null;
        if (!(loop.getChild(0) instanceof SumOperation)) return null;
        final SumOperation or1 = (SumOperation) loop.getChild(0);
        if (or1.childCount() != 2) return null;
        // Operand order inside a SumOperation is not fixed, so the conversion child is looked up
        // by class rather than by position. A result of -1 means no such child exists.
        int index1 = or1.indexOfSingleChildOfClass(TypeConversionExpr.class);
        if (index1 == -1) return null;
        if (!(or1.getChild(index1) instanceof TypeConversionExpr)) return null;
        final TypeConversionExpr cr1 = (TypeConversionExpr) or1.getChild(index1);
        if (cr1.childCount() != 1) return null;
        if (!(cr1.getChild(0) instanceof MulExpr)) return null;
        final MulExpr innerMul = (MulExpr) cr1.getChild(0);
        if (innerMul.childCount() != 2) return null;
        if (!(innerMul.getChild(0) instanceof ShiftExpr)) return null;
        final ShiftExpr lsr1 = (ShiftExpr) innerMul.getChild(0);
        if (lsr1.childCount() != 2) return null;
        int index2 = lsr1.indexOfSingleChildOfClass(ResizeExpr.class);
        if (index2 == -1) return null;
        if (!(lsr1.getChild(index2) instanceof ResizeExpr)) return null;
        final ResizeExpr cr2 = (ResizeExpr) lsr1.getChild(index2);
        if (cr2.childCount() != 1) return null;
        // The source, shift amount and inner factor captured here must appear again, equal, in the
        // second half of the pattern checked further down.
        final Expression2 source = cr2.getChild(0);
        // This takes the child of the shift that is not the resize found at index2.
        final Expression2 shiftOperand = lsr1.getChild(NodeUtils.remainingIndex(lsr1.childCount(), new int[]{index2}));
        final Expression2 innerFactor = innerMul.getChild(1);
        // This looks up the other operand of or1 by class as well. The instanceof check below
        // still guards against the lookup returning a child of the wrong type.
        int index3 = or1.indexOfSingleChildOfClass(MulExpr.class);
        if (index3 == -1) return null;
        if (!(or1.getChild(index3) instanceof MulExpr)) return null;
        final MulExpr outerMul = (MulExpr) or1.getChild(index3);
        if (outerMul.childCount() != 2) return null;
        if (!(outerMul.getChild(0) instanceof SumOperation)) return null;
        final SumOperation or0 = (SumOperation) outerMul.getChild(0);
        if (or0.childCount() != 2) return null;
        int index4 = or0.indexOfSingleChildOfClass(DivNode.class);
        if (index4 == -1) return null;
        if (!(or0.getChild(index4) instanceof DivNode)) return null;
        final DivNode div = (DivNode) or0.getChild(index4);
        if (div.childCount() != 2) return null;
        int index5 = div.indexOfSingleChildOfClass(TypeConversionExpr.class);
        if (index5 == -1) return null;
        if (!(div.getChild(index5) instanceof TypeConversionExpr)) return null;
        final TypeConversionExpr cr0 = (TypeConversionExpr) div.getChild(index5);
        if (cr0.childCount() != 1) return null;
        if (!(cr0.getChild(0) instanceof MulExpr)) return null;
        final MulExpr repeatMul = (MulExpr) cr0.getChild(0);
        if (repeatMul.childCount() != 2) return null;
        if (!(repeatMul.getChild(0) instanceof ShiftExpr)) return null;
        final ShiftExpr lsr0 = (ShiftExpr) repeatMul.getChild(0);
        if (lsr0.childCount() != 2) return null;
        int index6 = lsr0.indexOfSingleChildOfClass(ResizeExpr.class);
        if (index6 == -1) return null;
        if (!(lsr0.getChild(index6) instanceof ResizeExpr)) return null;
        final ResizeExpr cr3 = (ResizeExpr) lsr0.getChild(index6);
        if (cr3.childCount() != 1) return null;
        // These comparisons use equals, so both subtrees must be structurally equal to the parts
        // captured earlier, not merely of the same class.
        if (!cr3.getChild(0).equals(source)) return null;
        if (!lsr0.getChild(NodeUtils.remainingIndex(lsr0.childCount(), new int[]{index6})).equals(shiftOperand)) return null;
        if (!repeatMul.getChild(1).equals(innerFactor)) return null;
        // The divisor partner must be the constant -1; any other value rejects the match.
        if (!div.getChild(NodeUtils.remainingIndex(div.childCount(), new int[]{index5})).isConstantValue(-1L)) return null;
        // The second operand of or0 must be the same source expression seen under the first
        // resize.
        if (!or0.getChild(NodeUtils.remainingIndex(or0.childCount(), new int[]{index4})).equals(source)) return null;
        final Expression2 outerFactor = outerMul.getChild(1);
        final Expression2 loopFactor = loop.getChild(1);

        return new LoopCondition(innerFactor, outerFactor, loopFactor, shiftOperand, source);
    }

    /**
     * Matches a three-operand sum: a DivNode over a converted signed "less than 0" test, a DivNode
     * over an arithmetic shift by 1, and the compared value itself. It returns null on any
     * mismatch.
     */
    public static ForLoopMatch matchCondition(final SumOperation condition) {
        if (condition.childCount() != 3) return null;
        int index7 = indexOfOtherDivNode(condition, -1);
        if (index7 == -1) return null;
        if (!(condition.getChild(index7) instanceof DivNode)) return null;
        final DivNode boolDiv = (DivNode) condition.getChild(index7);
        if (boolDiv.childCount() != 2) return null;
        int index8 = boolDiv.indexOfSingleChildOfClass(BoolToBits.class);
        if (index8 == -1) return null;
        if (!(boolDiv.getChild(index8) instanceof BoolToBits)) return null;
        final BoolToBits cr4 = (BoolToBits) boolDiv.getChild(index8);
        if (cr4.childCount() != 1) return null;
        if (!(cr4.getChild(0) instanceof ComparisonSimplifier)) return null;
        ComparisonSimplifier comparison = (ComparisonSimplifier) cr4.getChild(0);
        if (comparison.childCount() != 3) return null;
        final Expression2 compared = comparison.getChild(0);
        if (!(comparison.getChild(1) instanceof CompareConstant)) return null;
        if (((CompareConstant) comparison.getChild(1)).getOp() != CondCode.SIGNED_LESS) return null;
        // Only a signed comparison against the constant 0 is accepted. An unsigned or other
        // comparison code is rejected.
        if (!comparison.getChild(2).isConstantValue(0L)) return null;
        final Expression2 divOperand = boolDiv.getChild(NodeUtils.remainingIndex(boolDiv.childCount(), new int[]{index8}));
        // This looks up a DivNode child other than the one at index7, so the two DivNode references
        // are distinct operands.
        int index9 = indexOfOtherDivNode(condition, index7);
        if (index9 == -1) return null;
        if (!(condition.getChild(index9) instanceof DivNode)) return null;
        final DivNode shiftDiv = (DivNode) condition.getChild(index9);
        if (shiftDiv.childCount() != 2) return null;
        int index10 = shiftDiv.indexOfSingleChildOfClass(ArithShiftRight.class);
        if (index10 == -1) return null;
        if (!(shiftDiv.getChild(index10) instanceof ArithShiftRight)) return null;
        final ArithShiftRight am1 = (ArithShiftRight) shiftDiv.getChild(index10);
        if (am1.childCount() != 2) return null;
        if (!(am1.getChild(0) instanceof TypeConversionExpr)) return null;
        final TypeConversionExpr cr7 = (TypeConversionExpr) am1.getChild(0);
        if (cr7.childCount() != 1) return null;
        if (!(cr7.getChild(0) instanceof MulExpr)) return null;
        final MulExpr mulExpr = (MulExpr) cr7.getChild(0);
        if (mulExpr.childCount() != 2) return null;
        if (!(mulExpr.getChild(0) instanceof DivNode)) return null;
        final DivNode innerDiv = (DivNode) mulExpr.getChild(0);
        if (innerDiv.childCount() != 2) return null;
        int index11 = innerDiv.indexOfSingleChildOfClass(ResizeNode.class);
        if (index11 == -1) return null;
        if (!(innerDiv.getChild(index11) instanceof ResizeNode)) return null;
        final ResizeNode cr8 = (ResizeNode) innerDiv.getChild(index11);
        if (cr8.childCount() != 1) return null;
        // The value under the resize must equal the value tested against 0 above.
        if (!cr8.getChild(0).equals(compared)) return null;
        final Expression2 innerDivOperand = innerDiv.getChild(NodeUtils.remainingIndex(innerDiv.childCount(), new int[]{index11}));
        final Expression2 mulFactor = mulExpr.getChild(1);
        // The shift amount must be the constant 1.
        if (!am1.getChild(1).isConstantValue(1L)) return null;
        if (!shiftDiv.getChild(NodeUtils.remainingIndex(shiftDiv.childCount(), new int[]{index10})).equals(divOperand)) return null;
        // The third operand is the one at neither index7 nor index9, and it must again equal the
        // compared value.
        if (!condition
                .getChild(NodeUtils.remainingIndex(condition.childCount(), new int[]{index7, index9})).equals(compared))
            return null;
        // The arguments follow the constructor order (counter, bound, increment, initial), not the
        // order of the fields.
        return new ForLoopMatch(divOperand, mulFactor, innerDivOperand, compared);
    }

    private static int indexOfOtherDivNode(final SumOperation node, final int excluded) {
        for (int i = 0; i < node.childCount(); i++) {
            if (i != excluded && node.getChild(i) instanceof DivNode) return i;
        }
        return -1;
    }
}
