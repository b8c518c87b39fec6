package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * N-ary boolean exclusive-or over same-size children; needs at least two children, and every child
 * must be a boolean.
 */
public final class BoolXorExpr extends SameSizeNary implements Commutative, ExprCombiner {
    public BoolXorExpr(Collection<? extends Expression> children) {
        super(children);
        checkComplexity();
    }

    public BoolXorExpr(Expression fst, Expression snd, Expression... more) {
        super(of(fst, snd, more));
        checkComplexity();
    }

    @Override
    protected Expression simplifyChildren(List<Expression> recursed) {
        // A single remaining child is the value of the whole XOR, so it replaces the node.
        if (childCount() == 1)
            return getChild(0);

        Expression terminal = findTerminal();
        if (terminal != null) return terminal;

        return this;
    }

    @Override
    public BoolAtom combine(BoolAtom l, BoolAtom r) {
        boolean lv = ((BoolConst) l).getValue();
        boolean rv = ((BoolConst) r).getValue();
        return new BoolConst(lv != rv);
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
    public ChildBoolRule childKindRule() {
        return ChildBoolRule.CHILDREN_ONLY_BOOLS;
    }

    @Override
    public ArityKind childCountRule() {
        return ArityKind.AT_LEAST_TWO;
    }
}
