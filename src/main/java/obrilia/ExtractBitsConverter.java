/*
 * Rewrites ShiftBits nodes that carry a concrete model into ordinary arithmetic. Depending on
 * whether the field moves to a higher bit position, a lower one or stays in place, the result is a
 * mask AND, a ShiftExpr, or a multiply by a power of two. run walks every statement with a
 * recursive replacer and keeps a node whenever convertExtract returns null.
 */
package obrilia;

public class ExtractBitsConverter extends DecompilerPass {

    public ExtractBitsConverter() {
        super("from_extract_bits", "convert from extract-bits", DumpLevel.STATEMENTS);
    }

    @Override
    public void run(MethodContext methodContext, Decompiler decompiler) {
        decompiler.applyVisitor(new ContextualReplacer(false, false, true, new RecursiveReplacer(true, expression -> {
            if(expression instanceof ShiftBits) {
                Expression2 replacement = convertExtract((ShiftBits) expression);
                if(replacement != null) {
                    return replacement;
                }
            }
            return expression;
        })));
    }

    /**
     * The model gives numBits bits taken at srcPos and placed at destPos within a value of bitSize
     * bits; the asserts require both ranges to fit that width.
     */
    private Expression2 convertExtract(ShiftBits extract) {
        ConcreteModel model = extract.getModel();
        assert model != null;
        long bitSize = extract.size.getBytes() * 8;
        assert model.numBits + model.srcPos <= bitSize;
        assert model.numBits + model.destPos <= bitSize;
        Expression2 result;
        if(model.srcPos < model.destPos) {
            Expression2 resultBase;
            // The mask is skipped only when the field starts at bit 0 and, once shifted, ends at
            // the top bit, so the shift itself pushes every other bit out of the width. At 32
            // bits, numBits 24, srcPos 0, destPos 8 needs no mask, while numBits 8, srcPos 2,
            // destPos 8 masks eight ones at bit 2.
            boolean useMask = !(model.numBits + model.destPos == bitSize && model.srcPos == 0);
            if(useMask) {
                BitVector akeBitVector = BitVector.ones(extract.size.getBytes(), Math.toIntExact(model.numBits));
                // shift the mask to the left
                akeBitVector = akeBitVector.shl(Math.toIntExact(model.srcPos));
                IntConstant maskConstant = new IntConstant(akeBitVector);
                maskConstant.addEqualTrait(extract);
                Expression2 maskAnded = BitwiseAnd.simplifiedAnd(maskConstant, extract.getChild(0));
                maskAnded.addEqualTrait(extract);
                resultBase = maskAnded.simplify();
            } else {
                resultBase = extract.getChild(0);
            }
            long shiftAmount = model.destPos - model.srcPos;
            // The ShiftExpr operand is the factor 1 << shiftAmount rather than the count: srcPos 2
            // and destPos 5 give the constant 8.
            BitVector shiftVector = BitVector.fromExprLong(extract, 1);
            shiftVector = shiftVector.shl(Math.toIntExact(shiftAmount));
            IntConstant shiftConstant = new IntConstant(shiftVector);
            shiftConstant.addEqualTrait(extract);
            result = new ShiftExpr(resultBase, shiftConstant);
        } else if(model.srcPos > model.destPos) {
            // When srcPos is above destPos, the operand is multiplied by 1 << (srcPos - destPos),
            // then masked to numBits ones at destPos. The mask is skipped when the field reaches
            // the top bit and lands at bit 0. At 32 bits, numBits 8, srcPos 8, destPos 0 gives
            // multiplier 256 and an eight-bit mask.
            long shiftAmount = model.srcPos - model.destPos;
            BitVector multiplierVector = BitVector.fromExprLong(extract, 1);
            multiplierVector = multiplierVector.shl(Math.toIntExact(shiftAmount));
            IntConstant multiplierConstant = new IntConstant(multiplierVector);
            multiplierConstant.addEqualTrait(extract);
            Expression2 mult = new MulExpr(extract.getChild(0), multiplierConstant);
            mult.addEqualTrait(extract);
            Expression2 resultBase = mult.simplify();
            boolean useMask = !(model.numBits + model.srcPos == bitSize && model.destPos == 0);
            if(useMask) {
                BitVector akeBitVector = BitVector.ones(extract.size.getBytes(), Math.toIntExact(model.numBits));
                // shift the mask to the left
                akeBitVector = akeBitVector.shl(Math.toIntExact(model.destPos));
                IntConstant maskConstant = new IntConstant(akeBitVector);
                maskConstant.addEqualTrait(extract);
                result = BitwiseAnd.simplifiedAnd(maskConstant, resultBase);
            } else {
                result = resultBase;
            }
        } else {
            // When the positions are equal, only the mask is applied: numBits 4 and srcPos 8 keep
            // bits 8 to 11.
            BitVector maskBits = BitVector.ones(extract.size.getBytes(), Math.toIntExact(model.numBits));
            maskBits = maskBits.shl(Math.toIntExact(model.srcPos));
            IntConstant maskConstant = new IntConstant(maskBits);
            maskConstant.addEqualTrait(extract);
            result = BitwiseAnd.simplifiedAnd(maskConstant, extract.getChild(0));
        }
        return result;
    }
}
