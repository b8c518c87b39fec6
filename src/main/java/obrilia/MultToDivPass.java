/*
 * Recognises arithmetic that stands for division or remainder by a constant and replaces it with a
 * simpler node carrying the derived constant. Such arithmetic is built from sign checks, shifts,
 * multiplies and type conversions. run first converts ShiftBits nodes with ExtractBitsConverter,
 * then makes three separate sweeps over the statements: sums with a sign-check term, arithmetic
 * right shifts, and type conversions and multiplies. Each sweep sees the nodes the earlier ones
 * produced, and DivCleanupPass runs last. The pattern matchers derive their constant in floating
 * point and accept it only when its reciprocal is at most 0.0001 below a positive integer.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MultToDivPass extends DecompilerPass {

    private static final boolean verbose = false;

    public MultToDivPass() {
        super("mult_to_div", "convert division by multiplication back", DumpLevel.STATEMENTS);
    }

    @Override
    public void run(MethodContext ctx, Decompiler decompiler) {
        // The third sweep matches ShiftExpr and MulExpr nodes, which ExtractBitsConverter creates
        // from ShiftBits, so it must run first.
        new ExtractBitsConverter().run(new NoopMonitorFactory(), decompiler);
        // A sum is tried against matchDivisionTerm first, and simplifyMul is consulted only when
        // that finds nothing.
        decompiler.applyVisitor(new ContextualReplacer(false, false, true, new RecursiveReplacer((e) -> {
            if (e instanceof SumOperation) {
                Expression2 expression2 = matchDivisionTerm((SumOperation) e);
                if (expression2 != null) {
                    expression2.addEqualTrait(e);
                    return expression2;
                }
                expression2 = simplifyMul((SumOperation) e);
                if (expression2 != null) {
                    expression2.addEqualTrait(e);
                    return expression2;
                }
            }
            return e;
        })));
        decompiler.applyVisitor(new ContextualReplacer(false, false, true, new RecursiveReplacer((e) -> {
            if(e instanceof ArithShiftRight) {
                Expression2 expression2 = convertAndMask((ArithShiftRight) e);
                if(expression2 != null) {
                    expression2.addEqualTrait(e);
                    return expression2;
                }
            }
            return e;
        })));
        decompiler.applyVisitor(new ContextualReplacer(false, false, true, new RecursiveReplacer((e) -> {
            if(e instanceof TypeConversionExpr) {
                Expression2 expression2 = convertShiftedDiv((TypeConversionExpr) e);
                if(expression2 != null) {
                    expression2.addEqualTrait(e);
                    return expression2;
                }
            }
            if(e instanceof MulExpr) {
                Expression2 expression2 = convertMulByConst((MulExpr) e);
                if(expression2 != null) {
                    expression2.addEqualTrait(e);
                    return expression2;
                }
            }
            return e;
        })));
        new DivCleanupPass().run(new NoopMonitorFactory(), decompiler);
    }

    /**
     * Runs LoopPatterns.matchCondition on the sum and always returns null, so in run only
     * matchDivisionTerm can rewrite a sum.
     */
    private Expression2 simplifyMul(SumOperation expr) {
        LoopPatterns.matchCondition(expr);
        return null;
    }

    /**
     * Matches TypeConversion(Mul(Shift(Resize(n), s), m)) with constant s and m and reads s / m as
     * one over a divisor. With s 16 and m 48 the reciprocal is 3.0, giving divisor 3. With m 50
     * the reciprocal is 3.125, too far below 4, so there is no match. An m of 0 yields divisor 0
     * and an s of 0 makes the distance NaN, and both are rejected.
     */
    private Expression2 convertShiftedDiv(TypeConversionExpr typeConv) {
        if(!(typeConv.getChild(0) instanceof MulExpr)) {
            return null;
        }
        MulExpr mulExpr = (MulExpr) typeConv.getChild(0);
        if(!(mulExpr.getChild(0) instanceof ShiftExpr)) {
            return null;
        }
        ShiftExpr leftShift = (ShiftExpr) mulExpr.getChild(0);
        if(!(leftShift.getChild(0) instanceof ResizeExpr)) {
            return null;
        }
        if(leftShift.childCount() != 2) {
            return null;
        }
        Expression2 numerator = ((ResizeExpr) leftShift.getChild(0)).getChild(0);
        if(!(leftShift.getChild(1) instanceof IntConstant)) {
            return null;
        }
        IntConstant shift = (IntConstant) leftShift.getChild(1);
        if(!(mulExpr.getChild(1) instanceof IntConstant)) {
            return null;
        }
        IntConstant mulVal = (IntConstant) mulExpr.getChild(1);
        double mul = mulVal.getDoubleValue();
        double div = shift.getSignedDouble() / mul;
        double ceiling = Math.ceil(1.0 / div);
        if(ceiling - (1.0 / div) < 0.0001) {
            long divisor = (long) ceiling;
            if(divisor > 0) {
                Expression2 result = new MulExpr(numerator, OperandParser.constantOf(divisor, numerator));
                result.addEqualTrait(numerator);
                if(typeConv.size != numerator.size) {
                    result = new TypeConversionExpr(result);
                    result.addEqualTrait(typeConv);
                }
                return result;
            }
        }
        return null;
    }

    /**
     * Needs a LoopPatterns.matchLoop match whose scale, limit, increment and bias are all integer
     * constants, read as unsigned. The reciprocal of ((scale/limit) + (1 - scale/limit)/increment)
     * / bias must be at most 0.0001 below a positive integer, which becomes the multiplier of the
     * matched operand. Example: scale 1, limit 4, increment 3, bias 2 gives (0.25 + 0.25) / 2 =
     * 0.25 and divisor 4.
     */
    private Expression2 convertMulByConst(MulExpr mulExpr) {
        LoopCondition condition = LoopPatterns.matchLoop(mulExpr);
        if(condition == null) {
            return null;
        }
        if(!(condition.scale instanceof IntConstant)) {
            return null;
        }
        if(!(condition.limit instanceof IntConstant)) {
            return null;
        }
        if(!(condition.increment instanceof IntConstant)) {
            return null;
        }
        if(!(condition.bias instanceof IntConstant)) {
            return null;
        }
        double unscaledMul = ((IntConstant) condition.scale).getUnsignedValue();
        double unscaledLimit = ((IntConstant) condition.limit).getUnsignedValue();
        double mul = unscaledMul / unscaledLimit;
        double unscaledAdd = ((IntConstant) condition.increment).getUnsignedValue();
        double add = (1.0 - mul) / unscaledAdd;
        double bias = ((IntConstant) condition.bias).getUnsignedValue();
        double ceiling = Math.ceil(1.0 / ((mul + add) / bias));
        if(ceiling - (1.0 / ((mul + add) / bias)) < 0.0001) {
            long divisor = (long) ceiling;
            if(divisor > 0) {
                MulExpr result = new MulExpr(condition.operand, OperandParser.constantOf(divisor, mulExpr));
                result.addEqualTrait(mulExpr);
                return result;
            }
        }
        return null;
    }

    /**
     * Classifies expression2 from one OperandCollector scan. The result is No_Div without a
     * BinaryBitOp that has a constant right operand, and No_Mult without an AssociativeExpr that
     * has a constant factor. It is Multiple_Values unless there is exactly one distinct leaf,
     * since values() is a Set, and Different_Size if that leaf's size differs from the whole.
     * Different_Values means the probes rejected the candidate.
     */
    private ConversionResult analyze(Expression2 expression2) {
        OperandCollector operandCollector = new OperandCollector();
        operandCollector.collect(expression2);
        if (!operandCollector.hasConstantMul) {
            return new ConversionResult(ConversionKind.No_Div);
        }
        if (!operandCollector.hasPhiFlag) {
            return new ConversionResult(ConversionKind.No_Mult);
        }
        Set<Expression2> operands = operandCollector.operands.values();
        if (operands.size() != 1) {
            return new ConversionResult(ConversionKind.Multiple_Values);
        }
        Expression2 child = operands.iterator().next();
        if (child.size != expression2.size) {
            return new ConversionResult(ConversionKind.Different_Size);
        }
        Expression2 replacement = buildReplacement(expression2, child);
        if (replacement == null) {
            return new ConversionResult(ConversionKind.Different_Values);
        }
        return new ConversionResult(ConversionKind.Converted, replacement);
    }

    /**
     * Treats expression2 as a function f of child. f(0) must be 0, and div is the unsigned
     * quotient max / f(max) for the largest value of the result's width. At 8 bits, f(255) = 85
     * gives div 3, while a div of 0 or 1 is refused. The candidate child * div is returned only
     * when verifyReplacement agrees, and each success is printed to standard output.
     */
    private Expression2 buildReplacement(Expression2 expression2, Expression2 child) {
        BitVector zeroResult = evaluateAt(expression2, child, BitVector.fromExprLong(child, 0));
        if (!zeroResult.isZero()) {
            return null;
        }
        // probe with the largest value of this width to derive the divisor
        BitVector maxValue = BitVector.of(zeroResult.getWidth(), zeroResult.getWidth().unsignedMax);
        BitVector div = maxValue.divUnsigned(evaluateAt(expression2, child, maxValue));
        if (div.isOne() || div.isZero()) {
            return null;
        }
        IntConstant divConstant = new IntConstant(div);
        divConstant.addEqualTrait(child);
        Expression2 replacement = new MulExpr(child, divConstant);
        replacement.addEqualTrait(child);
        if (verifyReplacement(expression2, child, replacement, div)) {
            System.out.println("The exp " + expression2 + " can be replaced with " + replacement);
            return replacement;
        }
        return null;
    }

    /**
     * Substitutes bv for child through replace, simplifies, and returns the folded constant. It
     * throws when the result is not an IntConstant, so child must be the only non-constant input.
     */
    private BitVector evaluateAt(Expression2 expression2, Expression2 child, BitVector bv) {
        IntConstant value = new IntConstant(bv);
        value.addEqualTrait(child);
        Map<Expression2, Expression2> map = Collections.singletonMap(child, value);
        Expression2 expression4 = expression2.replace(map, null).simplify();
        if (expression4 instanceof IntConstant) {
            return ((IntConstant) expression4).getNumber();
        }
        throw new RuntimeException("Not an int " + expression4);
    }

    /**
     * Compares original and candidate on div - 1, div and div + 1, then on -1 down to -(bits + 5)
     * at the expression's width. At 8 bits that makes 3 + 13 = 16 probes, and any difference
     * rejects the candidate.
     */
    private boolean verifyReplacement(Expression2 expression2, Expression2 child, Expression2 replacement, BitVector div) {
        List<BitVector> test = new ArrayList<>();
        test.add(div.dec());
        test.add(div);
        test.add(div.inc());
        long top = div.getWidth().bits + 6;

        for(long i = 1; i < top; ++i) {
            test.add(BitVector.fromExprLong(expression2, -i));
        }

        for(BitVector probe : test) {
            if(!evaluateAt(expression2, child, probe).sameValue(evaluateAt(replacement, child, probe))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Climbs from assoc's parent through the enclosing expressions, analyzing each one. It stops
     * at an ancestor that already has a replacement, records the first ancestor that converts, and
     * stops on Multiple_Values. Other outcomes keep climbing until the parent is no longer an
     * Expression2.
     */
    private void collectReplacements(AssociativeExpr assoc, Map<Expression2, Expression2> replacements) {
        Expression2 expression2;
        for(Object parent = assoc.parent; parent instanceof Expression2; parent = expression2.parent) {
            expression2 = (Expression2) parent;
            if(replacements.containsKey(expression2)) {
                break;
            }
            ConversionResult result = analyze(expression2);
            if (result.kind == ConversionKind.Converted) {
                assert result.replacement != null;
                replacements.put(expression2, result.replacement);
                break;
            }
            if (result.kind == ConversionKind.Multiple_Values) {
                break;
            }
        }
    }

    /**
     * Returns its input unchanged. Only an AssociativeExpr with a constant factor starts the
     * upward search that fills replacements.
     */
    private Expression2 collectExpression(Map<Expression2, Expression2> replacements, Expression2 expression2) {
        if(expression2 instanceof AssociativeExpr) {
            AssociativeExpr assoc = (AssociativeExpr) expression2;
            if(assoc.hasConstantFactor()) {
                collectReplacements(assoc, replacements);
            }
        }
        return expression2;
    }

    /**
     * Recognises two remainder shapes under an arithmetic right shift, both built on a sign test
     * of x. In (BoolToBits(x < 0) + x) >> 1, the result is a RemainderNode of x and 2. In mux(x <
     * 0, x + c, ...) >> k with c = 2^k - 1, the result is a RemainderNode of x and 2^k; for
     * example, k 3 needs c 7 and yields 8.
     */
    private Expression2 convertAndMask(ArithShiftRight mask) {
        if(mask.getChild(0) instanceof SumOperation) {
            SumOperation add = (SumOperation) mask.getChild(0);
            if(add.childCount() != 2) {
                return null;
            }
            if(!(add.getChild(0) instanceof BoolToBits)) {
                return null;
            }
            Expression2 term0 = matchSignedCheck(((BoolToBits)add.getChild(0)).getChild(0));
            if(term0 == null) {
                return null;
            }
            if(add.getChild(1).equals(term0)) {
                if(!mask.getChild(1).isConstantValue(1)) {
                    return null;
                }
                return new RemainderNode(term0, OperandParser.constantOf(2, mask));
            }
            return null;
        } else if(mask.getChild(0) instanceof MuxExpr) {
            MuxExpr mux = (MuxExpr) mask.getChild(0);
            Expression2 cond = matchSignedCheck(mux.getChild(0));
            if(cond == null) {
                return null;
            }
            if(!(mux.getChild(1) instanceof SumOperation)) {
                return null;
            }
            SumOperation add = (SumOperation) mux.getChild(1);
            if(add.childCount() != 2 || !add.getChild(0).equals(cond)) {
                return null;
            }
            Expression2 term1 = add.getChild(1);
            if(!add.getChild(0).equals(cond)) {
                return null;
            }
            if(!(mask.getChild(1) instanceof IntConstant)) {
                return null;
            }
            long mod = ((IntConstant) mask.getChild(1)).getUnsignedValue();
            // mod must stay below 64 because Java takes long shift counts modulo 64; the assert
            // checks this only when assertions are enabled.
            assert mod < 64;
            long remainder = 1L << (int) mod;
            if(!term1.isConstantValue(remainder - 1)) {
                return null;
            }
            return new RemainderNode(cond, OperandParser.constantOf(remainder, mask));
        } else {
            return null;
        }
    }

    /**
     * Matches BoolToBits(a < 0) + T, where T may be an arithmetic right shift by a constant of T',
     * and T' may be a + T'' in either order. What remains must be
     * TypeConversion(Mul(Div(Resize(a), i), m)) with constants i and m. The ratio i / m, signed
     * over unsigned, grows by 1 when the a + term is present and halves once per shift bit.
     * Example: i 1, m 4, no a + term, shift 1 gives 0.125 and a RemainderNode of a and 8.
     */
    private Expression2 matchDivisionTerm(SumOperation sum) {
        if (sum.childCount() != 2) {
            return null;
        }
        if (!(sum.getChild(0) instanceof BoolToBits)) {
            return null;
        }
        Expression2 expr = ((BoolToBits) sum.getChild(0)).getChild(0);
        Expression2 add = matchSignedCheck(expr);
        if (add == null) {
            return null;
        }
        Expression2 trueCond = sum.getChild(1);
        IntConstant shift = null;
        if (trueCond instanceof ArithShiftRight) {
            ArithShiftRight shiftExpr = (ArithShiftRight) trueCond;
            trueCond = shiftExpr.getChild(0);
            if(!(shiftExpr.getChild(1) instanceof IntConstant)) {
                return null;
            }
            shift = (IntConstant) shiftExpr.getChild(1);
        }
        boolean adding = false;
        if(trueCond instanceof SumOperation) {
            SumOperation trueSum = (SumOperation) trueCond;
            if(trueSum.childCount() != 2) {
                return null;
            }
            if(trueSum.getChild(0).equals(add)) {
                trueCond = trueSum.getChild(1);
                adding = true;
            } else if(trueSum.getChild(1).equals(add)) {
                trueCond = trueSum.getChild(0);
                adding = true;
            } else {
                return null;
            }
        }
        if(!(trueCond instanceof TypeConversionExpr)) {
            return null;
        }
        TypeConversionExpr conv = (TypeConversionExpr) trueCond;
        if(!(conv.getChild(0) instanceof MulExpr)) {
            return null;
        }
        MulExpr mulLeft = (MulExpr) conv.getChild(0);
        if(!(mulLeft.getChild(0) instanceof DivNode)) {
            return null;
        }
        DivNode divNode = (DivNode) mulLeft.getChild(0);
        if(!(divNode.getChild(0) instanceof ResizeNode)) {
            return null;
        }
        if(divNode.childCount() != 2) {
            return null;
        }
        ResizeNode resizeNode = (ResizeNode) divNode.getChild(0);
        if(!(divNode.getChild(1) instanceof IntConstant)) {
            return null;
        }
        IntConstant iVal = (IntConstant) divNode.getChild(1);
        if(!(mulLeft.getChild(1) instanceof IntConstant)) {
            return null;
        }
        IntConstant anInt21 = (IntConstant) mulLeft.getChild(1);
        if(!resizeNode.getChild(0).equals(add)) {
            return null;
        }
        double node11 = iVal.getSignedValue();
        double node21 = anInt21.getUnsignedValue();
        double div = node11 / node21;
        if(adding) {
            div++;
        }
        if(shift != null) {
            for(int i = 0; i < shift.getUnsignedValue(); ++i) {
                div /= 2;
            }
        }
        double ceiling = Math.ceil(1.0 / div);
        if(ceiling - (1.0 / div) < 0.0001) {
            long divisor = (long) ceiling;
            if(divisor > 0) {
                return new RemainderNode(add, OperandParser.constantOf(divisor, sum));
            }
        } else {
            // A ratio that is not near one over an integer is no division: the sum is left as it is.
            return null;
        }
        return null;
    }

    /**
     * Returns child 0 of a SIGNED_LESS ComparisonSimplifier whose child 2 is the constant 0,
     * otherwise null. Callers then require that same operand elsewhere in their pattern.
     */
    private Expression2 matchSignedCheck(Expression2 expression2) {
        if(!(expression2 instanceof ComparisonSimplifier)) {
            return null;
        }
        ComparisonSimplifier comp = (ComparisonSimplifier) expression2;
        if(comp.condCode() != CondCode.SIGNED_LESS) {
            return null;
        }
        if(!comp.getChild(2).isConstantValue(0)) {
            return null;
        }
        return comp.getChild(0);
    }
}
