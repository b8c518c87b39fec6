/*
 * Simplifies a conjunction of two or more boolean operands; it is commutative and duplicates are
 * not allowed. simplifyChildren first returns a lone operand or a terminal. It then tries
 * mergeSameOperands, which folds comparisons of the same two operands into one comparison, or into
 * false, through combineComparisons. Next it tries mergeSignTests, which joins a nonzero test with
 * a sign test into one signed comparison. Constant pairs fold through combine.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LogicalAnd extends SameSizeNary implements Commutative, ExprCombiner
{
    public LogicalAnd(Collection<? extends Expression2> trues)
    {
        super(trues);
        checkComplexity();
    }

    public LogicalAnd(Expression2 trueExpr, Expression2 falseExpr, Expression2... moreExprs)
    {
        // of places the two required operands before the extra ones, so this constructor always
        // receives at least two.
        super(of(trueExpr, falseExpr, moreExprs));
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
        // A single remaining operand is the result itself.
        if (childCount() == 1) {
            return getChild(0);
        }

        Expression2 terminal = findTerminal();
        if (terminal != null) {
            return terminal;
        }

        // case: merge comparisons over the same two operands, e.g. [a==b AND a<=b] -> a==b
        Expression2 ret = mergeSameOperands();
        if (ret != null) {
            return ret;
        }

        // case: combine x != 0 with x >s -1 or x >=s 0 into single comparison x >s 0
        ret = mergeSignTests();
        if (ret != null) {
            return ret;
        }

        return this;
    }

    /**
     * Merges all comparisons of the same two operands into one comparison,
     * or into false if they cannot hold together.
     */
    private Expression2 mergeSameOperands()
    {
        // The sets collapse equal comparisons and equal other operands, so duplicates vanish here
        // too.
        Set<Expression2> others = new HashSet<>();
        Set<CompareNode> cmps = new HashSet<>();
        for (Expression2 child : getChildren()) {
            if (child instanceof CompareNode) {
                cmps.add((CompareNode) child);
            }
            else {
                others.add(child);
            }
        }
        // Fewer than two comparisons leave nothing to merge.
        if (cmps.size() < 2) {
            return null;
        }

        Set<Expression2> operands = new HashSet<>();
        for (CompareNode cmp : cmps) {
            operands.add(cmp.getChild(0));
            operands.add(cmp.getChild(2));
        }
        // Every comparison must use the same two operands, children 0 and 2, in some order. A
        // third distinct operand, as in a==b && b<c, stops the merge.
        if (operands.size() != 2) {
            return null;
        }

        // For simplicity, force left to be A and right to be B
        List<Expression2> yo = new ArrayList<>(operands);
        Expression2 A = yo.get(0);
        Expression2 B = yo.get(1);

        CmpOp res = null;
        for (CompareNode cmp : cmps) {
            CmpOp next = cmp.compareKind();
            if (cmp.getChild(0).equals(A)) {
                assert cmp.getChild(2).equals(B);
            }
            else {
                assert cmp.getChild(0).equals(B);
                assert cmp.getChild(2).equals(A);
                next = next.swapSides();
            }
            if (res == null) {
                res = next;
            }
            else {
                // Folds each comparison into the running result. null means the comparisons can
                // never hold together, so the whole AND is false.
                res = combineComparisons(res, next);
                if (res == null) {
                    return new BooleanConstant(false);
                }
            }
        }

        CompareNode ret = new CompareNode(res, A, B);
        ret.setBitSize();
        // With no other operands the merged comparison is the result; otherwise it joins them in a
        // new AND.
        if (others.size() == 0) {
            return ret;
        }
        else {
            others.add(ret);
            return new LogicalAnd(others);
        }
    }


    /**
     * Find cases like (a >s -1) && (a != 0) and reduce to (a >s 0)
     */
    private Expression2 mergeSignTests()
    {
        List<ComparisonSimplifier> cmps = new ArrayList<>();
        // Any operand that is not a ComparisonSimplifier ends the attempt.
        for (Expression2 e : this) {
            if (e instanceof ComparisonSimplifier) {
                cmps.add((ComparisonSimplifier) e);
            }
            else {
                return null;
            }
        }

        for (ComparisonSimplifier cmpSimp : cmps) {
            // Every right operand must be a constant, and every left operand must be the same A.
            if (!(cmpSimp.getChild(2) instanceof IntConstant)) {
                return null;
            }
        }


        // Check that childs are in the form A OP I
        ComparisonSimplifier ceZ = cmps.get(0);
        Expression2 A = ceZ.getChild(0);
        for (ComparisonSimplifier cmp : cmps) {
            if (!cmp.getChild(0).equals(A)) {
                return null;
            }
        }

        boolean case0NeZ = false; // A != 0
        boolean caseNei = false; // A >s -1
        boolean cases0 = false; // A >=s 0
        for (ComparisonSimplifier cmp : cmps) {
            if (cmp.condCode() == CondCode.NOT_EQUAL && cmp.getChild(2).isConstantValue(0)) {
                case0NeZ = true;
            }
            if (cmp.condCode() == CondCode.SIGNED_MORE && cmp.getChild(2).isConstantValue(-1)) {
                caseNei = true;
            }
            if (cmp.condCode() == CondCode.SIGNED_MORE_EQUAL && cmp.getChild(2).isConstantValue(0)) {
                cases0 = true;
            }
        }

        // Exactly two comparisons are required. In a != 0 && a >s -1, a value above -1 that is not
        // 0 is above 0, so the pair becomes a >s 0; a >=s 0 with a != 0 gives the same result.
        boolean doCase0NeZ_Nei = case0NeZ && caseNei && cmps.size() == 2;
        boolean doCase0NeZ_s0 = case0NeZ && cases0 && cmps.size() == 2;

        if (!doCase0NeZ_Nei && !doCase0NeZ_s0) {
            return null;
        }

        // Return applied condition
        int byteSize = A.size.getSize();
        // The zero constant takes A's byte width so both compared operands have the same size.
        IntConstant zero = new IntConstant(BitVector.ofWidthLong(byteSize, 0));
        zero.setPrimitiveSize(byteSize);
        return new ComparisonSimplifier(CondCode.SIGNED_MORE, A, zero);
    }

    /**
     * Returns the single operator that holds exactly when both x0 and y0 hold over A and B, or
     * null when they can never hold together. The swaps put the operators in a fixed order, so
     * each later test only checks one arrangement.
     */
    private CmpOp combineComparisons(CmpOp x0, CmpOp y0)
    {
        CmpOp x = x0;
        CmpOp y = y0;
        if (x == y) {
            return x;
        }

        // An operator together with its negation, such as < and >=, can never hold.
        if (x.negate() == y) {
            return null; // a cmp b && !(a cmp b) is always false
        }

        if (y == CmpOp.EQUAL || y == CmpOp.NOT_EQUAL) {
            // Swap so that x is EQ/NEQ and y is LESS/MORE
            { CmpOp t = x; x = y; y = t; }
        }

        // Equality with a strict inequality is impossible, while equality with a non-strict one
        // stays equality: a==b && a<=b gives a==b.
        if (x == CmpOp.EQUAL) {
            if (y == CmpOp.LESS) {
                return null;
            }
            else if (y == CmpOp.LESS_EQUAL) {
                return CmpOp.EQUAL;
            }
            else if (y == CmpOp.MORE) {
                return null;
            }
            else if (y == CmpOp.MORE_EQUAL) {
                return CmpOp.EQUAL;
            }
        }
        else if (x == CmpOp.NOT_EQUAL) {
            // Inequality only removes the equal case: a!=b && a<=b gives a<b, and a!=b && a<b
            // stays a<b.
            if (y == CmpOp.LESS) {
                return CmpOp.LESS;
            }
            else if (y == CmpOp.LESS_EQUAL) {
                return CmpOp.LESS;
            }
            else if (y == CmpOp.MORE) {
                return CmpOp.MORE;
            }
            else if (y == CmpOp.MORE_EQUAL) {
                return CmpOp.MORE;
            }
        }

        assert x != CmpOp.EQUAL && x != CmpOp.NOT_EQUAL;
        assert y != CmpOp.EQUAL && y != CmpOp.NOT_EQUAL;

        if (y == CmpOp.LESS || y == CmpOp.MORE) {
            // Swap so that a strict comparison is in x
            { CmpOp t = x; x = y; y = t; }
        }
        // Strict and non-strict in the same direction give the strict one: a<b && a<=b gives a<b.
        if (x == CmpOp.LESS && y == CmpOp.LESS_EQUAL) {
            return CmpOp.LESS;
        }
        if (x == CmpOp.MORE && y == CmpOp.MORE_EQUAL) {
            return CmpOp.MORE;
        }

        if (y == CmpOp.LESS || y == CmpOp.LESS_EQUAL) {
            // Swap so that x is LESS/L_EQ and y is MORE/MORE_EQ
            { CmpOp t = x; x = y; y = t; }
        }
        assert x == CmpOp.LESS || x == CmpOp.LESS_EQUAL : "x is " + x + " and y is " + y;
        assert y == CmpOp.MORE || y == CmpOp.MORE_EQUAL;

        // In opposite directions, any strict operator leaves no value at all, and a<=b && a>=b
        // leaves only a==b.
        if (x == CmpOp.LESS) {
            return null;
        }
        if (y == CmpOp.MORE) {
            return null;
        }
        if (x == CmpOp.LESS_EQUAL) {
            if (y == CmpOp.MORE) {
                return null;
            }
            else if (y == CmpOp.MORE_EQUAL) {
                return CmpOp.EQUAL;
            }
        }

        // Reached only for an operator pair that none of the cases above handle.
        throw new RuntimeException("Not covered: a=" + x0 + " b=" + y0 + " x=" + x + " y=" + y);
    }

    @Override
    public BoolAtom combine(BoolAtom left, BoolAtom right)
    {
        // Folds two boolean constants with a plain AND.
        boolean l = ((BooleanConstant) left).getValue();
        boolean r = ((BooleanConstant) right).getValue();
        boolean v = l && r;
        return new BooleanConstant(v);
    }

    @Override
    public boolean matchesLeft(BoolAtom left)
    {
        // True is the neutral operand of AND.
        return ((BooleanConstant) left).getValue();
    }

    @Override
    public boolean matchesRight(BoolAtom right)
    {
        // False makes the whole AND false.
        return !((BooleanConstant) right).getValue();
    }

    @Override
    public ChildBoolRule getAltDefaultSize()
    {
        return ChildBoolRule.CHILDREN_ONLY_BOOLS;
    }

    @Override
    public ArityKind childCountRule()
    {
        return ArityKind.AT_LEAST_TWO;
    }
}
