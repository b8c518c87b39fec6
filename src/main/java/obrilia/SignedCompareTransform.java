package obrilia;

/**
 * Replaces unsigned comparisons by expressions that use only signed comparisons.
 */
public class SignedCompareTransform extends DecompilerPass {

    public SignedCompareTransform() {
        super("to_sign_cmp", "convert to signed cmp", DumpLevel.STATEMENTS);
    }

    @Override
    public void run(MethodContext ctx, Decompiler root) {
        root.applyVisitor(new ContextualReplacer(false, false, true,
            new RecursiveReplacer((expr) -> {
                if (expr instanceof ComparisonSimplifier) {
                    ComparisonSimplifier cmpExpr = (ComparisonSimplifier) expr;

                    // Signed comparisons are returned unchanged.
                    if (cmpExpr.condCode().getSign() == Signedness.UNSIGNED)
                        return rewriteUnsignedCompare(cmpExpr);
                }

                return expr;
            })));

        // The rewrite adds constant operands and comparisons against 0, so constants are folded
        // before the consistency check runs.
        new ConstantFolder().run(NoopMonitorFactory.INSTANCE, root);

        new ConsistencyCheckPass(false).run(NoopMonitorFactory.INSTANCE, root);
    }

    /**
     * Child 0 and child 2 are the compared operands.
     */
    private Expression2 rewriteUnsignedCompare(ComparisonSimplifier cmpExpr) {
        Expression2 lhs = cmpExpr.getChild(0);
        CondCode cond = cmpExpr.condCode();
        Expression2 rhs = cmpExpr.getChild(2);

        // ############### Pattern 1 ###############

        // (x + c1) cmp c2  ==>  range check of x against -c1 and c2 - c1

        if (rhs instanceof SumOperation) {
            // Swap our args so that the sum is on the left.
            cond = cond.mirror();
            lhs = cmpExpr.getChild(2);
            rhs = cmpExpr.getChild(0);
        }

        // If both operands are sums, the swap above still leaves a sum on the left.
        if (lhs instanceof SumOperation) {
            SumOperation sum = (SumOperation) lhs;

            if (rhs instanceof IntConstant) {
                IntConstant rhsCst = (IntConstant) rhs;

                if (sum.hasConstantOperand()) {
                    IntConstant lhsCst = sum.getConstant();
                    Expression2 nonConstChild = sum.getNonConstant();

                    BitVector lhsRaw = lhsCst.getNumber();
                    BitVector rhsRaw = rhsCst.getNumber();

                    // Example: (x + -5) u< 10 gives newLhs 5 and newRhs 15, so the result is 5 s<=
                    // x && x s< 15.
                    BitVector newLhs = lhsRaw.neg();
                    BitVector newRhs = rhsRaw.sub(lhsRaw);

                    IntConstant newLhsCst = new IntConstant(newLhs);
                    IntConstant newRhsCst = new IntConstant(newRhs);

                    newLhsCst.addEqualTrait(nonConstChild);
                    newRhsCst.addEqualTrait(nonConstChild);

                    // Only rewrite when the new bounds are ordered the same way signed and unsigned
                    if (newLhs.compareWith(CondCode.UNSIGNED_LESS, newRhs) && newLhs.compareWith(CondCode.SIGNED_LESS, newRhs)) {
                        // Construct a new equivalent expression

                        boolean negate = false;

                        // u> and u>= are negated into u<= and u<, and the combined result is
                        // wrapped in a LogicalNot below.
                        if (cond == CondCode.UNSIGNED_MORE || cond == CondCode.UNSIGNED_MORE_EQUAL)
                            negate = true;

                        // Condition might have to be complemented if we negate here.
                        if (negate)
                            cond = cond.negate();

                        // Force LE or L comparison
                        assert (cond == CondCode.UNSIGNED_LESS || cond == CondCode.UNSIGNED_LESS_EQUAL);

                        // The lower bound is always inclusive. Only the upper half keeps the
                        // strictness of cond.
                        ComparisonSimplifier newLHalf = new ComparisonSimplifier(CondCode.SIGNED_LESS_EQUAL, newLhsCst, nonConstChild);
                        newLHalf.setBitSize();

                        ComparisonSimplifier newRHalf = new ComparisonSimplifier(cond.toSigned(), nonConstChild, newRhsCst);
                        newRHalf.setBitSize();

                        Expression2 anded = new LogicalAnd(newLHalf, newRHalf);
                        anded.setBitSize();

                        if (negate) {
                            anded = new LogicalNot(anded);
                            anded.setBitSize();
                        }

                        return anded;
                    }
                }
            }
        }

        // ############### Pattern 2 ###############

        // Canonical desired form:
        // A < B
        // or
        // A <= B

        if (cond != CondCode.UNSIGNED_LESS && cond != CondCode.UNSIGNED_LESS_EQUAL) {
            // Swap our args, canonical form A <= B.
            cond = cond.mirror();
            Expression2 tmp = lhs;
            lhs = rhs;
            rhs = tmp;
        }

        // With equal signs the signed comparison gives the unsigned result;
        // with different signs the result is whether rhs is negative.
        assert (cond == CondCode.UNSIGNED_LESS || cond == CondCode.UNSIGNED_LESS_EQUAL);
        // All zero constants take the size of lhs.
        ComparisonSimplifier leftNonNeg = new ComparisonSimplifier("s>=", lhs, OperandParser.constantOf(0, lhs));
        ComparisonSimplifier rightNonNeg = new ComparisonSimplifier("s>=", rhs, OperandParser.constantOf(0, lhs));
        ComparisonSimplifier leftNeg = new ComparisonSimplifier("s<", lhs, OperandParser.constantOf(0, lhs));
        ComparisonSimplifier rightNeg = new ComparisonSimplifier("s<", rhs, OperandParser.constantOf(0, lhs));
        ComparisonSimplifier compare1 = new ComparisonSimplifier(cond.toSigned(), lhs, rhs);
        Expression2 cond1 = new LogicalAnd(leftNonNeg, rightNonNeg);
        cond1.setBitSize();
        Expression2 cond2 = new LogicalAnd(leftNeg, rightNeg);
        cond2.setBitSize();
        // 8-bit example: 0x01 u< 0xFF. The signs differ and rhs is negative, so the result is
        // true. For 0xFF u< 0x01 the result is false.
        Expression2 sameSign = new LogicalOr(cond1, cond2);
        sameSign.setBitSize();

        // sameSign ? (lhs signed-cmp rhs) : (rhs < 0)
        return new MuxExpr(sameSign, compare1, rightNeg);
    }

}
