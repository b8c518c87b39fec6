/*
 * Represents an exclusive-or over boolean-only children, at least two by its arity rule.
 * Simplifying returns the sole child when only one is left, else any terminal that findTerminal
 * reports, else the node itself; matchesLeft and matchesRight accept no atom.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class BoolXorExpr extends SameSizeNary implements Commutative, ExprCombiner {
    public BoolXorExpr(Collection<? extends Expression2> children) {
        super(children);
        checkComplexity();
    }

    public BoolXorExpr(Expression2 fst, Expression2 snd, Expression2... more) {
        super(of(fst, snd, more));
        checkComplexity();
    }

    @Override
    protected Expression2 simplifyChildren(List<Expression2> recursed) {
        if (childCount() == 1)
            return getChild(0);

        Expression2 terminal = findTerminal();
        if (terminal != null) return terminal;

        return this;
    }

    @Override
    public BoolAtom combine(BoolAtom l, BoolAtom r) {
        boolean lv = ((BooleanConstant) l).getValue();
        boolean rv = ((BooleanConstant) r).getValue();
        return new BooleanConstant(lv != rv);
    }

    @Override
    public boolean matchesLeft(BoolAtom l) {
        return false;
    }

    @Override
    public boolean matchesRight(BoolAtom r) {
        return false;
    }

    @Override
    public ChildBoolRule getAltDefaultSize() {
        return ChildBoolRule.CHILDREN_ONLY_BOOLS;
    }

    @Override
    public ArityKind childCountRule() {
        return ArityKind.AT_LEAST_TWO;
    }
}
