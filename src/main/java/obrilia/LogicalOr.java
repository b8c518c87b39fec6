/*
 * Simplifies a disjunction of two or more boolean operands; it is commutative and duplicates are
 * not allowed. After handling a lone operand or a terminal, mergeSameOperands folds comparisons of
 * the same two operands into one comparison through combineInequalities. If the comparisons
 * together cover every case, the result is true instead. Constant pairs fold through combine,
 * where false is neutral and true decides the result.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LogicalOr extends SameSizeNary implements Commutative, ExprCombiner
{
    public LogicalOr(Collection<? extends Expression2> childs)
    {
        super(childs);
        checkComplexity();
    }

    public LogicalOr(Expression2 e, Expression2 f, Expression2... moreExprs)
    {
        // of puts the two required operands first, so this constructor always receives at least
        // two.
        super(of(e, f, moreExprs));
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

        Expression2 ret = mergeSameOperands();
        if (ret != null) {
            return ret;
        }

        return this;
    }

    /**
     *
     * if there are two childs a==b and a<b
     * Reduce it to a <= b
     */
    private Expression2 mergeSameOperands()
    {
        // The sets drop repeated comparisons and repeated other operands.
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
        if (cmps.size() < 2) {
            return null;
        }

        Set<Expression2> operands = new HashSet<>();
        for (CompareNode cmp : cmps) {
            operands.add(cmp.getChild(0));
            operands.add(cmp.getChild(2));
        }
        // The merge needs exactly two distinct operands across all comparisons, taken from
        // children 0 and 2 of each.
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
                // null means the comparisons so far cover every case, so the whole OR is true.
                res = combineInequalities(res, next);
                if (res == null) {
                    return new BooleanConstant(true);
                }
            }
        }

        CompareNode ret = new CompareNode(res, A, B);
        ret.setBitSize();
        // Other operands, if any, are ORed with the merged comparison in a new node.
        if (others.size() == 0) {
            return ret;
        }
        else {
            others.add(ret);
            return new LogicalOr(others);
        }
    }

    /**
     * Returns the single operator that holds exactly when x0 or y0 holds, or null when at least
     * one of them always holds. The swaps bring the pair into a fixed order before each group of
     * tests.
     */
    private CmpOp combineInequalities(CmpOp x0, CmpOp y0)
    {
        CmpOp x = x0;
        CmpOp y = y0;
        if (x == y) {
            return x;
        }

        // An operator and its negation, such as == and !=, together always hold.
        if (x.negate() == y) {
            return null; // a cmp b || !(a cmp b) is always true
        }

        if (y == CmpOp.EQUAL || y == CmpOp.NOT_EQUAL) {
            // Swap so that x is EQ/NEQ and y is LESS/MORE
            { CmpOp t = x; x = y; y = t; }
        }

        // Equality widens an inequality to its non-strict form: a==b || a<b gives a<=b, and a==b
        // || a<=b stays a<=b.
        if (x == CmpOp.EQUAL) {
            if (y == CmpOp.LESS) {
                return CmpOp.LESS_EQUAL;
            }
            else if (y == CmpOp.LESS_EQUAL) {
                return CmpOp.LESS_EQUAL;
            }
            else if (y == CmpOp.MORE) {
                return CmpOp.MORE_EQUAL;
            }
            else if (y == CmpOp.MORE_EQUAL) {
                return CmpOp.MORE_EQUAL;
            }
        }
        else if (x == CmpOp.NOT_EQUAL) {
            // Inequality already includes the strict case, and together with a non-strict one it
            // covers everything: a!=b || a<=b is true for all a and b.
            if (y == CmpOp.LESS) {
                return CmpOp.NOT_EQUAL; // (a<b || a!=b) == not equal
            }
            else if (y == CmpOp.LESS_EQUAL) {
                return null; // (a<=b || a!=b) is always true
            }
            else if (y == CmpOp.MORE) {
                return CmpOp.NOT_EQUAL;
            }
            else if (y == CmpOp.MORE_EQUAL) {
                return null;
            }
        }

        assert x != CmpOp.EQUAL && x != CmpOp.NOT_EQUAL;
        assert y != CmpOp.EQUAL && y != CmpOp.NOT_EQUAL;

        if (y == CmpOp.LESS || y == CmpOp.MORE) {
            // Swap so that a strict comparison is in x
            { CmpOp t = x; x = y; y = t; }
        }
        // In the same direction the non-strict operator includes the strict one, so a<b || a<=b
        // gives a<=b.
        if (x == CmpOp.LESS && y == CmpOp.LESS_EQUAL) {
            return CmpOp.LESS_EQUAL;
        }
        if (x == CmpOp.MORE && y == CmpOp.MORE_EQUAL) {
            return CmpOp.MORE_EQUAL;
        }

        if (y == CmpOp.LESS || y == CmpOp.LESS_EQUAL) {
            // Swap so that x is LESS/L_EQ and y is MORE/MORE_EQ
            { CmpOp t = x; x = y; y = t; }
        }
        assert x == CmpOp.LESS || x == CmpOp.LESS_EQUAL : "x is " + x + " and y is " + y;
        assert y == CmpOp.MORE || y == CmpOp.MORE_EQUAL;

        // In opposite directions only a<b || a>b leaves a gap, at a==b, so it becomes a!=b. Every
        // other such pair covers all values.
        if (x == CmpOp.LESS && y == CmpOp.MORE) {
            return CmpOp.NOT_EQUAL; // a<b || a>b ==> a != b
        }
        if (x == CmpOp.LESS && y == CmpOp.MORE_EQUAL) {
            return null;
        }
        if (x == CmpOp.LESS_EQUAL && y == CmpOp.MORE) {
            return null;
        }
        if (x == CmpOp.LESS_EQUAL && y == CmpOp.MORE_EQUAL) {
            return null;
        }

        // Reached only for an operator pair that none of the cases above handle.
        throw new RuntimeException("Not covered: a=" + x0 + " b=" + y0 + " x=" + x + " y=" + y);
    }

    @Override
    public BoolAtom combine(BoolAtom left, BoolAtom right)
    {
        // Folds two boolean constants with a plain OR.
        boolean l = ((BooleanConstant) left).getValue();
        boolean r = ((BooleanConstant) right).getValue();
        boolean v = l || r;
        return new BooleanConstant(v);
    }

    @Override
    public boolean matchesLeft(BoolAtom left)
    {
        // False is the neutral operand of OR.
        return !((BooleanConstant) left).getValue();
    }

    @Override
    public boolean matchesRight(BoolAtom right)
    {
        // True makes the whole OR true.
        return ((BooleanConstant) right).getValue();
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
