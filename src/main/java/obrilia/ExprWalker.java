/*
 * Walks an expression tree in post-order, calling visitNode on each node after its descendants. It
 * passes a list of CompositeExpression ancestors, outermost first; each composite is pushed before
 * its children and removed before its own visit.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

public abstract class ExprWalker {
    public final void walk(final Expression2 expr) {
        final List stack = new ArrayList();
        walkRecursive(expr, stack);
        assert stack.isEmpty();
    }

    private void walkRecursive(final Expression2 expr, final List stack) {
        if (expr instanceof CompositeExpression) {
            final CompositeExpression op = (CompositeExpression) expr;
            stack.add(op);
            for (int i = 0; i < op.childCount(); i++) walkRecursive(op.getChild(i), stack);
            stack.remove(op);
        }
        visitNode(expr, stack);
    }

    protected abstract void visitNode(Expression2 node, List stack);
}
