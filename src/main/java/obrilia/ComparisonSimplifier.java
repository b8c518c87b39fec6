/*
 * Simplifies one comparison node whose children are the left operand, a CompareConstant holding
 * the operator, and the right operand. simplifyChildren packs them into a Condition and passes it
 * through seventeen private rewrite steps in a fixed order; a step that does not match returns its
 * input, so each step sees the rewrites made before it. A step can also end the work with a
 * Condition wrapping a whole expression, such as a boolean constant or a LogicalAnd, which every
 * later step passes through. The final Condition yields that expression, a new comparison node, or
 * this node when nothing changed.
 */
package obrilia;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Child 0 is the left operand, child 1 the CompareConstant and child 2 the right operand; condCode
 * casts child 1, so any other layout fails with ClassCastException.
 */
public final class ComparisonSimplifier extends TernaryOperation {
    private final static Log log = Log.get(ComparisonSimplifier.class);

    public ComparisonSimplifier(Collection<Expression2> children) {
        super(children);
        checkComplexity();
        setBitSize();
        if (!children.isEmpty())
            getChild(0).addEqualTrait(getChild(2));
    }

    public ComparisonSimplifier(String op, Expression2 left, Expression2 right) {
        this(Arrays.asList(
                left, new CompareConstant(op), right
        ));
    }

    public ComparisonSimplifier(CondCode op, Expression2 left, Expression2 right) {
        this(Arrays.asList(
                left, new CompareConstant(op), right
        ));
    }

    @Override
    protected Expression2 simplifyChildren(List<Expression2> recursed) {
        // init is checked by reference at the end, so any step that returns a new Condition, even
        // one with the same content, causes a new node to be built.
        Condition init = new Condition(getChild(0), getChild(2), condCode());

        // Each step reads the Condition left by the previous one, so reordering changes which
        // rewrites reach a later step; e.g. simplifyZeroSubtraction turns (x + 3) == 0 into x ==
        // -3 before orderOperands and simplifyCommonRange see it.
        Condition step1 = simplifyUnsignedMax(init);
        Condition step2 = simplifyUnsignedZero(step1);
        Condition step3 = simplifyOrEqualToStrict(step2);
        Condition step4 = simplifyPairEquality(step3);
        Condition step5 = simplifyInfinityCheck(step4);
        Condition step6 = simplifyBooleanConstant(step5);
        Condition step7 = simplifyZeroSubtraction(step6);
        Condition step8 = simplifyExtensionCompare(step7);
        Condition step9 = simplifyBitVectorCompare(step8);
        Condition step10 = expandOrEquality(step9);
        Condition step11 = simplifyNegatedFlag(step10);
        Condition step12 = foldConstants(step11);
        Condition step13 = simplifyBooleanConstantCompare(step12);
        Condition step14 = orderOperands(step13);
        Condition step15 = factorCommonTerms(step14);
        Condition step16 = simplifyNegation(step15);
        Condition step17 = simplifyCommonRange(step16);

        Condition last = step17;
        if (last != init) {
            // A null op marks an expression-only Condition, which replaces the comparison
            // outright.
            if (last.op == null)
                return last.constant;
            else
                return new ComparisonSimplifier(last.op, last.left, last.right);
        } else {
            return this;
        }
    }

    /**
     * Rewrites unsigned comparisons against 0 or 1 on the right: x <u 0 is false, x >=u 0 is true,
     * x <=u 0 and x <u 1 become x == 0, and x >=u 1 and x >u 0 become x != 0. New zeros come from
     * constantLike(0, left), while x <=u 0 keeps its own right operand.
     */
    private Condition simplifyUnsignedZero(Condition last) {
        if (last.constant != null) return last;
        if (last.op == CondCode.UNSIGNED_LESS && last.right.isConstantValue(0)) {
            return new Condition(new BooleanConstant(false));
        }
        if (last.op == CondCode.UNSIGNED_MORE_EQUAL && last.right.isConstantValue(0)) {
            return new Condition(new BooleanConstant(true));
        }
        if (last.op == CondCode.UNSIGNED_LESS_EQUAL && last.right.isConstantValue(0)) {
            return new Condition(last.left, last.right, CondCode.EQUAL);
        }

        if (last.op == CondCode.UNSIGNED_LESS && last.right.isConstantValue(1)) {
            return new Condition(last.left, OperandParser.constantLike(0, last.left), CondCode.EQUAL);
        }
        if (last.op == CondCode.UNSIGNED_MORE_EQUAL && last.right.isConstantValue(1)) {
            return new Condition(last.left, OperandParser.constantLike(0, last.left), CondCode.NOT_EQUAL);
        }

        if (last.op == CondCode.UNSIGNED_MORE && last.right.isConstantValue(0)) {
            return new Condition(last.left, OperandParser.constantLike(0, last.left), CondCode.NOT_EQUAL);
        }
        return last;
    }

    /**
     * Handles the top of the unsigned range the same way: x <=u max is true, x >u max is false, x
     * >=u max becomes x == max and x <u max becomes x != max; against max - 1, x >u max-1 becomes
     * x == max and x <=u max-1 becomes x != max.
     */
    private Condition simplifyUnsignedMax(Condition last) {
        if (last.constant != null) return last;
        // The width is taken from the left operand, and maxValuePred is the same value as maxValue
        // with dec applied.
        int integerSize = last.left.size.getWidth();
        BitVector maxValue = BitVector.ones(integerSize, integerSize * 8);
        BitVector maxValuePred = BitVector.ones(integerSize, integerSize * 8).dec();

        if (last.op == CondCode.UNSIGNED_LESS_EQUAL && last.right.isConstantEqual(maxValue)) {
            return new Condition(new BooleanConstant(true));
        }

        if (last.op == CondCode.UNSIGNED_MORE && last.right.isConstantEqual(maxValue)) {
            return new Condition(new BooleanConstant(false));
        }

        if (last.op == CondCode.UNSIGNED_MORE_EQUAL && last.right.isConstantEqual(maxValue)) {
            return new Condition(last.left, last.right, CondCode.EQUAL);
        }

        if (last.op == CondCode.UNSIGNED_MORE && last.right.isConstantEqual(maxValuePred)) {
            return new Condition(last.left, OperandParser.constantLike(maxValue, last.left), CondCode.EQUAL);
        }

        if (last.op == CondCode.UNSIGNED_LESS_EQUAL && last.right.isConstantEqual(maxValuePred)) {
            return new Condition(last.left, OperandParser.constantLike(maxValue, last.left), CondCode.NOT_EQUAL);
        }

        if (last.op == CondCode.UNSIGNED_LESS && last.right.isConstantEqual(maxValue)) {
            return new Condition(last.left, OperandParser.constantLike(maxValue, last.left), CondCode.NOT_EQUAL);
        }
        return last;
    }

    /**
     * Turns a non-strict comparison against an integer constant into a strict one by moving the
     * constant one step, e.g. x <=u 7 becomes x <u 8 and x >=s 7 becomes x >s 6.
     */
    private Condition simplifyOrEqualToStrict(Condition last) {
        if (last.constant != null) return last;
        if (last.right instanceof IntConstant) {
            IntConstant right = (IntConstant) last.right;
            BitVector l = right.getNumber();
            IntConstant newRightIfPossible = null;
            CondCode newOp = null;

            // The max and min checks skip the rewrite where c+1 or c-1 has no value in that
            // signedness, such as <=s on the signed maximum.
            if (last.op == CondCode.SIGNED_LESS_EQUAL && !l.isMaxValue(Signedness.SIGNED)) {
                newRightIfPossible = new IntConstant(l.inc());
                newOp = CondCode.SIGNED_LESS;
            } else if (last.op == CondCode.UNSIGNED_LESS_EQUAL && !l.isMaxValue(Signedness.UNSIGNED)) {
                newRightIfPossible = new IntConstant(l.inc());
                newOp = CondCode.UNSIGNED_LESS;
            } else if (last.op == CondCode.SIGNED_MORE_EQUAL && !l.isMinValue(Signedness.SIGNED)) {
                newRightIfPossible = new IntConstant(l.dec());
                newOp = CondCode.SIGNED_MORE;
            } else if (last.op == CondCode.UNSIGNED_MORE_EQUAL && !l.isMinValue(Signedness.UNSIGNED)) {
                newRightIfPossible = new IntConstant(l.dec());
                newOp = CondCode.UNSIGNED_MORE;
            }

            if (newRightIfPossible != null) {
                newRightIfPossible.addEqualTrait(right);
                return new Condition(last.left, newRightIfPossible, newOp);
            }
        }
        return last;
    }

    /**
     * For == and != with a TypeConversionSameSize on both sides, drops both conversions and
     * compares their children with the same operator; ordering operators or any other operand kind
     * leave the condition unchanged.
     */
    private Condition simplifyPairEquality(Condition last) {
        if (last.constant != null) return last;
        if (last.op != CondCode.EQUAL && last.op != CondCode.NOT_EQUAL)
            return last;

        if (!(last.left instanceof TypeConversionSameSize))
            return last;
        TypeConversionSameSize left = (TypeConversionSameSize) last.left;

        if (!(last.right instanceof TypeConversionSameSize))
            return last;
        TypeConversionSameSize right = (TypeConversionSameSize) last.right;

        return new Condition(left.getChild(0), right.getChild(0), last.op);
    }

    /**
     * Matches (cast & mask) == pattern and its != form, where the left is a two-child BitwiseAnd
     * of a CastNode and an IntConstant, and both the mask and the right constant equal the pattern
     * for the right operand's float width. It becomes an IdentityNode of the value under the cast,
     * wrapped in LogicalNot for !=.
     */
    private Condition simplifyInfinityCheck(Condition last) {
        if (last.constant != null) return last;
        if (last.op != CondCode.EQUAL && last.op != CondCode.NOT_EQUAL)
            return last;

        if (!(last.left instanceof BitwiseAnd))
            return last;
        BitwiseAnd and = (BitwiseAnd) last.left;
        if (and.childCount() != 2) return last;

        if (!(and.getChild(0) instanceof CastNode)) return last;
        CastNode cast = (CastNode) and.getChild(0);

        if (!(and.getChild(1) instanceof IntConstant)) return last;
        IntConstant infinityMask = (IntConstant) and.getChild(1);

        // Only float-sized right operands of width 2, 4, 8 or 16 have a pattern; any other width
        // leaves the condition as it is.
        if (!last.right.size.isFloat()) return last;
        int w = last.right.size.getWidth();
        BigInteger infinityBig;
        if (w == 2)
            infinityBig = new BigInteger("7c00", 16);
        else if (w == 4)
            infinityBig = new BigInteger("7f800000", 16);
        else if (w == 8)
            infinityBig = new BigInteger("7FF0000000000000", 16);
        else if (w == 16)
            infinityBig = new BigInteger("7fff0000000000000000000000000000", 16);
        else
            return last;
        BitVector infinityValue = BitVector.ofWidthBig(w, infinityBig);

        if (!(last.right instanceof IntConstant)) return last;
        if (!((IntConstant) last.right).getNumber().equals(infinityValue)) return last;
        if (!infinityMask.getNumber().equals(infinityValue)) return last;

        Expression2 result = new IdentityNode(cast.getChild(0));
        result.setBitSize();
        if (last.op == CondCode.NOT_EQUAL) {
            result = new LogicalNot(result);
            result.setBitSize();
        }
        return new Condition(result);
    }

    /**
     * Collapses a mux with constant branches 1 and 0, in either order, that is compared for
     * equality with 0 or 1, into its selector or its negation.
     */
    private Condition simplifyNegatedFlag(Condition orig) {
        if (orig.constant != null) return orig;
        if (orig.op == CondCode.EQUAL &&
                orig.left instanceof MuxExpr &&
                (orig.right.isConstantValue(0) || orig.right.isConstantValue(1))) {
            // inverted starts true when comparing with 0 and flips once more for a mux whose
            // branches are 0 then 1, e.g. mux(c, 1, 0) == 0 gives !c and mux(c, 0, 1) == 0 gives
            // c; any other branch constants leave the condition unchanged.
            boolean inverted = orig.right.isConstantValue(0);
            MuxExpr sub = (MuxExpr) orig.left;
            if (sub.getChild(1).isConstantValue(1) && sub.getChild(2).isConstantValue(0)) {
            } else if (sub.getChild(1).isConstantValue(0) && sub.getChild(2).isConstantValue(1)) {
                inverted = !inverted;
            } else {
                return orig;
            }
            Expression2 result;
            if (inverted)
                result = new LogicalNot(sub.getChild(0)).copy();
            else
                result = sub.getChild(0);
            return new Condition(result);
        } else {
            return orig;
        }
    }

    /**
     * Replaces a comparison between a BoolToBits value and the constant 0 or 1 with the boolean b
     * inside it, with its negation, or with a boolean constant.
     */
    private Condition simplifyBooleanConstantCompare(Condition last) {
        if (last.constant != null) return last;

        boolean invertedFst = false;
        boolean invertSecond = false;
        Expression2 other = null;
        // The outer test passes only for a constant on the left and BoolToBits on the right; the
        // inner test accepts the reverse, and every other shape returns unchanged.
        if ((!last.left.isConstantValue(0) && !last.left.isConstantValue(1)) || !(last.right instanceof BoolToBits)) {


            if ((!last.right.isConstantValue(0) && !last.right.isConstantValue(1)) || !(last.left instanceof BoolToBits)) {
                return last;
            }
            BoolToBits b2b = ((BoolToBits) last.left);
            other = b2b.getChild(0);
            invertedFst = true;
            invertSecond = last.right.isConstantValue(0);
        } else {
            BoolToBits b2b = ((BoolToBits) last.right);
            other = b2b.getChild(0);
            invertedFst = false;
            invertSecond = last.left.isConstantValue(0);
        }

        if (other != null) {
            CondCode testedOp = last.op;
            // With the constant on the right the operator is mirrored, so testedOp always reads as
            // constant testedOp BoolToBits, while invertSecond records that the constant is 0.
            if (invertedFst)
                testedOp = testedOp.mirror();
            // case distinction on invertSecond
            // and then based on testedOp

            if (invertSecond) {
                // For the constant 0, e.g. 0 == BoolToBits(b) becomes !b, and a more test such as
                // 0 > BoolToBits(b) can never hold, so it becomes false.
                if (testedOp == CondCode.NOT_EQUAL || testedOp.isLess()) {
                    // case !=
                    return new Condition(other);
                } else if (testedOp == CondCode.EQUAL || testedOp.isMoreEqual()) {
                    // case ==
                    Expression2 negated = new LogicalNot(other);
                    negated.addEqualTrait(other);
                    return new Condition(negated);
                } else if (testedOp.isMore()) {
                    Expression2 falseIfXIsTrue = OperandParser.boolConstant(false);
                    falseIfXIsTrue.addEqualTrait(other);
                    return new Condition(falseIfXIsTrue);
                } else if (testedOp.isLessEqual()) {
                    Expression2 constAlwaysTrue = OperandParser.boolConstant(true);
                    constAlwaysTrue.addEqualTrait(other);
                    return new Condition(constAlwaysTrue);
                } else {
                    assert false : (this);
                }
            } else {
                // For the constant 1, e.g. 1 == BoolToBits(b) becomes b, and a less test such as 1
                // < BoolToBits(b) becomes false.
                if (testedOp == CondCode.EQUAL || testedOp.isLessEqual()) {
                    // case ==
                    return new Condition(other);
                } else if (testedOp == CondCode.NOT_EQUAL || testedOp.isMore()) {
                    // case !=
                    Expression2 negated = new LogicalNot(other);
                    negated.addEqualTrait(other);
                    return new Condition(negated);
                } else if (testedOp.isLess()) {
                    Expression2 falseIfXIsTrue = OperandParser.boolConstant(false);
                    falseIfXIsTrue.addEqualTrait(other);
                    return new Condition(falseIfXIsTrue);
                } else if (testedOp.isMoreEqual()) {
                    Expression2 constAlwaysTrue = OperandParser.boolConstant(true);
                    constAlwaysTrue.addEqualTrait(other);
                    return new Condition(constAlwaysTrue);
                } else {
                    assert false : (this);
                }
            }
        }
        return last;
    }

    /**
     * Compares an expression with a BooleanConstant on either side, checking the left side first,
     * and keeps either the expression or its LogicalNot.
     */
    private Condition simplifyBooleanConstant(Condition last) {
        if (last.constant != null) return last;

        Expression2 notConst = null;
        boolean b = false;
        if (last.left instanceof BooleanConstant) {
            notConst = last.right;
            b = ((BooleanConstant) last.left).getValue();
        } else if (last.right instanceof BooleanConstant) {
            notConst = last.left;
            b = ((BooleanConstant) last.right).getValue();
        }
        if (notConst == null)
            return last;

        // x == false and x != true give !x; x != false and x == true give x; any ordering operator
        // leaves the condition unchanged.
        if (!b && last.op == CondCode.EQUAL || b && last.op == CondCode.NOT_EQUAL) {
            Expression2 negated = new LogicalNot(notConst);
            negated.addEqualTrait(notConst);
            return new Condition(negated);
        } else if (!b && last.op == CondCode.NOT_EQUAL || b && last.op == CondCode.EQUAL) {
            return new Condition(notConst);
        } else {
            return last;
        }
    }

    /**
     * Removes arithmetic negation from an equality or a simple ordering in which each side is
     * negated or is an integer constant.
     */
    private Condition simplifyNegation(Condition last) {
        // A constant Condition has null operands, which addChild2 classes as Normal, so the
        // Condition passes through unchanged.
        OperandInfo l = addChild2(last.left);
        OperandInfo r = addChild2(last.right);
        boolean containsNegated = l.kind == OperandKind.Negated || r.kind == OperandKind.Negated;
        // asExpression throws for Normal, so both sides must be Negated or Number, with at least
        // one Negated, before any rewrite is built.
        if (!containsNegated
                || l.kind == OperandKind.Normal || r.kind == OperandKind.Normal) {
            return last;
        }
        // Both sides are flipped and swapped: -a == -b gives b == a, and -a != 5 gives -5 != a.
        if (last.op == CondCode.EQUAL || last.op == CondCode.NOT_EQUAL) {
            return new Condition(r.asExpression(), l.asExpression(), last.op);
        }

        // A negated left below a constant becomes (-c op a) || a == 0, and the more case uses &&
        // with a != 0 instead; e.g. -a <s 5 gives (-5 <s a) || a == 0, with the zero taking a's
        // width.
        if (l.kind == OperandKind.Negated && r.kind == OperandKind.Number && last.op.isLess()) {
            int width = l.asExpression().size.getWidth();
            Expression2 zero = OperandParser.zeroOfWidth(width);

            Expression2 newI = new LogicalOr(
                    new ComparisonSimplifier(last.op, r.asExpression(), l.asExpression()),
                    new ComparisonSimplifier(CondCode.EQUAL, l.asExpression(), zero)
            );

            return new Condition(newI);
        } else if (l.kind == OperandKind.Negated && r.kind == OperandKind.Number && last.op.isMore()) {
            int width = l.asExpression().size.getWidth();
            Expression2 zero = OperandParser.zeroOfWidth(width);

            Expression2 newI = new LogicalAnd(
                    new ComparisonSimplifier(last.op, r.asExpression(), l.asExpression()),
                    new ComparisonSimplifier(CondCode.NOT_EQUAL, l.asExpression(), zero)
            );

            return new Condition(newI);
        } else {
            // Any other shape, such as a constant on the left of an ordering or two negated sides
            // that order, logs this warning and keeps the comparison.
            log.warn("Unknown case involving negation in a comparision. Will create non perfect code.");
            return last;
        }
    }

    /**
     * Classes one operand for simplifyNegation: a NegationExpr is Negated with its child as the
     * inner term, an IntConstant is Number, and everything outside the cases below is Normal.
     */
    private OperandInfo addChild2(Expression2 x) {
        if (x instanceof NegationExpr) {
            NegationExpr neg = (NegationExpr) x;
            return new OperandInfo(OperandKind.Negated, x, neg.getChild(0));
        } else if (x instanceof IntConstant) {
            return new OperandInfo(OperandKind.Number, x, null);
        } else if (x instanceof AssociativeExpr) {
            AssociativeExpr sum = (AssociativeExpr) x;
            // A product with the constant factor -1 is classed as Negated, with the
            // repeated term as its inner operand.
            if (sum.hasConstantFactor() && sum.constantFactor().isMinusOne()) {
                return new OperandInfo(OperandKind.Negated, x, sum.repeatedTerm());
            } else {
                return new OperandInfo(OperandKind.Normal, x, null);
            }
        } else {
            return new OperandInfo(OperandKind.Normal, x, null);
        }
    }

    /**
     * Moves a sum's constant across an equality with zero: (x + 3) == 0 becomes x == -3, because
     * the head is negated onto the right and replaced by zero on the left, which toExpression then
     * drops. A lone constant c == 0 becomes 0 == -c, which foldConstants later folds.
     */
    private Condition simplifyZeroSubtraction(Condition last) {
        if (last.constant != null) return last;
        if (last.op.isOrdering()) return last;
        if (!last.right.isConstantValue(0)) return last;
        TermGroup l = appendChild(last.left);
        if (l == null) return last;

        Expression2 other = new IntConstant(l.head.getNumber().neg());
        other.addEqualTrait(last.right);

        l.head = new IntConstant(BitVector.fromExprLong(last.left, 0));
        l.head.addEqualTrait(last.left);

        return new Condition(l.toExpression(), other, last.op);
    }

    /**
     * For two ResizeExpr or two ResizeNode operands, compares the values inside them instead.
     */
    private Condition simplifyExtensionCompare(Condition last) {
        if (last.constant != null) return last;
        if ((last.left instanceof ResizeExpr && last.right instanceof ResizeExpr) || (last.left instanceof ResizeNode && last.right instanceof ResizeNode)) {
        } else {
            return last;
        }
        Expression2 l = ((CompositeExpression) last.left).getChild(0);
        Expression2 r = ((CompositeExpression) last.right).getChild(0);
        // When the inner sizes differ, the narrower value is wrapped again by NodeFactory in a
        // node of the left operand's class and linked to the other inner value by addEqualTrait.
        if (l.size != r.size) {
            if (l.size.getWidth() < r.size.getWidth()) {
                l = NodeFactory.INSTANCE.create(last.left.getClass(), l);
                l.addEqualTrait(r);
            } else {
                r = NodeFactory.INSTANCE.create(last.left.getClass(), r);
                r.addEqualTrait(l);
            }
        }
        return new Condition(l, r, last.op);
    }

    /**
     * Splits an equality between a BoolsToBytes value and an integer constant into one boolean
     * test per bit.
     */
    private Condition simplifyBitVectorCompare(Condition last) {
        if (last.constant != null) return last;

        if (!(last.left instanceof BoolsToBytes && last.right instanceof IntConstant && !last.op.isOrdering()))
            return last;
        BoolsToBytes bits = (BoolsToBytes) last.left;
        IntConstant other = (IntConstant) last.right;

        List<Expression2> newConditions = new ArrayList<Expression2>();

        BitVector value = other.getNumber();
        assert value.byteSize() * 8 == bits.childCount();
        // A set bit i keeps child i and a clear bit negates it, all joined by LogicalAnd; e.g. the
        // value 5 over eight children gives c0 && !c1 && c2 && !c3 && ... && !c7, and != negates
        // the whole conjunction.
        for (int i = 0; i < value.byteSize() * 8; i++) {
            Expression2 e = bits.getChild(i);
            if (!value.testBit(i)) {
                e = new LogicalNot(e);
                e.setBitSize();
            }
            newConditions.add(e);
        }
        Expression2 newI = new LogicalAnd(newConditions);

        newI.setBitSize();
        if (last.op == CondCode.NOT_EQUAL) {
            newI = new LogicalNot(newI);
            newI.setBitSize();
        }
        return new Condition(newI);
    }

    /**
     * Rewrites (a | b | c) == 0 as (a == 0) && (b == 0) && (c == 0), with every new comparison
     * sharing the same right constant object.
     */
    private Condition expandOrEquality(Condition last) {
        if (last.constant != null) return last;
        if (last.op == CondCode.EQUAL && last.left instanceof OrNode && last.right.isConstantValue(0)) {
            OrNode sub = (OrNode) last.left;
            List<Expression2> mapped = new ArrayList<Expression2>();
            for (Expression2 c : sub.getChildren()) {
                ComparisonSimplifier copy = new ComparisonSimplifier(CondCode.EQUAL, c, last.right);
                copy.setBitSize();
                mapped.add(copy);
            }
            return new Condition(new LogicalAnd(mapped));
        } else {
            return last;
        }
    }

    /**
     * Two integer constants are compared at once with BitVector.compare; operands that are equal
     * compare one fixed BitVector with itself, so the result is what op gives for two equal
     * values, such as true for == and false for !=.
     */
    private Condition foldConstants(Condition last) {
        if (last.constant != null) return last;
        if (last.left instanceof IntConstant && last.right instanceof IntConstant) {
            IntConstant l = (IntConstant) last.left;
            IntConstant r = (IntConstant) last.right;
            boolean b = BitVector.compare(l.getNumber(), last.op, r.getNumber());
            return new Condition(OperandParser.boolConstant(b));
        } else if (last.left.equals(last.right)) {

            BitVector onePlusOne = BitVector.ofWidthLong(1, 0);
            boolean b = BitVector.compare(onePlusOne, last.op, onePlusOne);
            return new Condition(OperandParser.boolConstant(b));
        } else {
            return last;
        }
    }

    /**
     * When shouldSwap returns false, the operands change places and the operator is mirrored; e.g.
     * two registers compared with > become the second register, the mirrored operator and the
     * first register.
     */
    private Condition orderOperands(Condition last) {
        if (last.constant != null) return last;
        if (shouldSwap(last.left, last.right, last.op)) {
            return last;
        } else {
            return new Condition(last.right, last.left, last.op.mirror());
        }
    }

    // true keeps the current operand order
    private boolean shouldSwap(Expression2 l, Expression2 r, CondCode op) {
        // A BoolAtom ends up on the right: a BoolAtom on the left stays there only if the right
        // side is also one.
        if (l instanceof BoolAtom && !(r instanceof BoolAtom)) {
            return false;
        } else if (r instanceof BoolAtom) {
            return true;
        }

        // Labels and registers go to the left; when both sides are one, less tests keep the order,
        // more tests swap, and equality falls back to Expression2.comparator.
        boolean lh = (l instanceof LabelValue || l instanceof Register);
        boolean rh = (r instanceof LabelValue || r instanceof Register);
        if (lh && rh) {
            if (op.isLess() || op.isLessEqual())
                return true;
            else if (op.isMore() || op.isMoreEqual())
                return false;
            else
                return Expression2.comparator.compare(l, r) < 0;
        } else if (rh && !lh) {
            return false;
        } else if (lh) {
            return true;
        }


        // Operands of the same class follow the same operator rule; all other pairs keep their
        // order only when comparator puts the left first, so a tie of 0 swaps them.
        if (l.getClass().equals(r.getClass())) {
            if (op.isLess() || op.isLessEqual())
                return true;
            else if (op.isMore() || op.isMoreEqual())
                return false;
            else
                return Expression2.comparator.compare(l, r) < 0;
        }

        return Expression2.comparator.compare(l, r) < 0;
    }

    /**
     * For == and != only, moves every sum term with the constant factor -1 to the other side of
     * the comparison.
     */
    private Condition factorCommonTerms(Condition last) {
        if (last.constant != null) return last;
        if (last.op.isOrdering()) return last;
        List<Expression2> leftOffset = new ArrayList<>();
        List<Expression2> rightOffset = new ArrayList<>();
        boolean isNull = collectSplitTerms(last.left, leftOffset, rightOffset);
        // E.g. (a + -1*b) == c: the left puts a into leftOffset and b into rightOffset, then the
        // right adds c, giving a == b + c. isNull is true when either side had such a term;
        // otherwise the condition is kept.
        isNull |= collectSplitTerms(last.right, rightOffset, leftOffset);
        if (isNull) {
            Expression2 realLeft = simplifyAndRecurse(leftOffset, last.left);
            Expression2 realRight = simplifyAndRecurse(rightOffset, last.right);
            return new Condition(realLeft, realRight, last.op);
        }
        return last;
    }

    /**
     * No terms gives a zero like the parent, e.g. (-1*a + -1*b) == c gives 0 == a + b + c; a
     * single term is used as it is, and more terms become a SumOperation linked to the original
     * side.
     */
    private Expression2 simplifyAndRecurse(List<Expression2> offsets, Expression2 parent) {
        if (offsets.isEmpty())
            return OperandParser.constantLike(0, parent);
        if (offsets.size() == 1) {
            return offsets.get(0);
        } else {
            Expression2 s = new SumOperation(offsets);
            s.addEqualTrait(parent);

            return s;
        }
    }

    /**
     * Only the top-level children of a SumOperation are split; any other expression, including a
     * lone -1 product, goes whole into restLeft. Returns whether any child went into negated.
     */
    private boolean collectSplitTerms(Expression2 partial, List<Expression2> restLeft, List<Expression2> negated) {

        boolean isNegative = false;
        if (partial instanceof SumOperation) {
            SumOperation sum = (SumOperation) partial;
            for (Expression2 child : sum.getChildren()) {
                if (child instanceof AssociativeExpr) {
                    AssociativeExpr testNeg = (AssociativeExpr) child;
                    if (testNeg.hasConstantFactor() && testNeg.constantFactor().isMinusOne()) {
                        isNegative = true;
                        negated.add(testNeg.repeatedTerm());
                        continue;
                    }
                }
                restLeft.add(child);

            }
        } else {
            restLeft.add(partial);
        }
        return isNegative;
    }

    /**
     * Subtracts the smaller constant offset from both sides of an == or != comparison, so shared
     * offsets cancel.
     */
    private Condition simplifyCommonRange(Condition last) {
        TermGroup left = appendChild(last.left);
        if (left == null) return last;

        TermGroup right = appendChild(last.right);
        if (right == null) return last;

        if (last.op.isOrdering())
            return last;

        // A side that is just a constant sets no minimum, so (x + 3) == 5 takes 3 and becomes x ==
        // 2, while (x + 3) == (y + 5) takes the signed minimum 3 and becomes x == y + 2.
        BitVector minOffset;
        if (right.rest == null) {
            minOffset = left.head.getNumber();
        } else if (left.rest == null) {
            minOffset = right.head.getNumber();
        } else {
            minOffset = BitVector.signedMin(left.head.getNumber(), right.head.getNumber());
        }

        // A zero minimum would change nothing, so the original Condition is returned.
        if (minOffset.isZero()) return last;

        BitVector finalLeftOffset = left.head.getNumber().sub(minOffset);
        BitVector finalRightOffset = right.head.getNumber().sub(minOffset);
        left.head = new IntConstant(finalLeftOffset);
        left.head.addEqualTrait(last.left);
        right.head = new IntConstant(finalRightOffset);
        right.head.addEqualTrait(last.right);

        return new Condition(left.toExpression(), right.toExpression(), last.op);
    }

    /**
     * Splits an expression into a constant head and its other terms: an IntConstant alone gives a
     * group with null rest, a SumOperation gives its constant and the remaining children, and
     * anything else, including a sum with no constant, gives null.
     */
    @Nullable
    private TermGroup appendChild(Expression2 incomplete) {
        if (incomplete instanceof IntConstant)
            return new TermGroup((IntConstant) incomplete, null);

        if (incomplete instanceof SumOperation) {
            SumOperation saneIncomplete = (SumOperation) incomplete;
            List<Expression2> rest = new ArrayList<>();
            IntConstant offset = null;
            for (Expression2 expression : saneIncomplete.getChildren()) {
                // Only the last constant child is kept as the offset; earlier constants stay
                // in rest.
                if (expression instanceof IntConstant) {
                    if (offset != null) rest.add(offset);
                    offset = (IntConstant) expression;
                } else {
                    rest.add(expression);
                }
            }
            if (offset != null) return new TermGroup(offset, rest);
        }
        return null;
    }

    public ComparisonSimplifier negatedComparison() {
        // condCode returns the operator, and this builds the comparison with the
        // negated operator.
        ComparisonSimplifier result = new ComparisonSimplifier(
                condCode().negate(),
                getChild(0),
                getChild(2)
        );
        result.addEqualTrait(this);
        return result;
    }

    public CondCode condCode() {
        return ((CompareConstant) getChild(1)).getOp();
    }

    @Override
    public TernaryOperation negated() {
        return negatedComparison();
    }
}
