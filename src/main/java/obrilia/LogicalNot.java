/*
 * Negates a boolean operand by pushing the negation inward. It applies De Morgan over AND and OR,
 * removes double negation, delegates to a ternary's negated form, folds constants, and negates
 * both branches of a MuxExpr. A sentinel passes through unchanged, and any other operand, FakeEdge
 * included, keeps the negation node.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Takes negation of a boolean condition
 */
public final class LogicalNot extends SameSizeNary
{
    public LogicalNot(Collection<? extends Expression2> childs)
    {
        super(childs);
        checkComplexity();
    }

    public LogicalNot(Expression2 child)
    {
        super(child);
        checkComplexity();
    }

    @Override
    protected Expression2 simplifyChildren(List<Expression2> childs)
    {
        Expression2 child0 = getChild(0);

        // Each operand is wrapped in its own LogicalNot and the connective is swapped, e.g. !(a ||
        // b || c) becomes !a && !b && !c.
        if (child0 instanceof LogicalAnd || child0 instanceof LogicalOr) {
            // Invert and/or
            //
            // !(a && b)  ==>  !a || !b
            CompositeExpression exx = (CompositeExpression) child0;
            List<Expression2> children = new ArrayList<>();
            for (int i=0; i<exx.childCount(); ++i) {
                Expression2 child = exx.getChild(i);
                children.add(new LogicalNot(child));
            }
            if (child0 instanceof LogicalAnd) {
                return new LogicalOr(children);
            }
            else {
                return new LogicalAnd(children);
            }
        }
        else if (child0 instanceof LogicalNot) {
            LogicalNot not2 = (LogicalNot) child0;
            // !!a is a.
            return not2.getChild(0);
        }
        else if (child0 instanceof TernaryOperation) {
            TernaryOperation tern = (TernaryOperation) child0;
            // Negating a ternary is delegated to negated.
            return tern.negated();
        }
        else if (child0 instanceof BooleanConstant) {
            BooleanConstant bc = (BooleanConstant) child0;
            boolean val = bc.getValue();
            return OperandParser.boolConstant(!val);
        }
        else if (child0 instanceof SentinelValue) {
            // A sentinel is returned as it is, without negation.
            return child0;
        }
        else if (child0 instanceof MuxExpr) {
            MuxExpr muux = (MuxExpr) child0;
            // Child 0 stays unchanged while both other children are negated, so the negation moves
            // into the branches.
            return new MuxExpr(muux.getChild(0), new LogicalNot(muux.getChild(1)), new LogicalNot(muux.getChild(2)));
        }
        else if (child0 instanceof FakeEdge) {
            return this;

        }
        else {
            return this;
        }
    }

    @Override
    public ChildBoolRule getAltDefaultSize()
    {
        return ChildBoolRule.CHILDREN_ONLY_BOOLS;
    }

    @Override
    public ArityKind childCountRule()
    {
        return ArityKind.EXACTLY_ONE;
    }
}
