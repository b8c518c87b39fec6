/*
 * Walks a ControlFlowGraph's basic blocks, visiting each block's statements and then its branch
 * conditions, and hands the expressions it finds to visitDrawable. Subclasses override these
 * public hooks; when recurse is true the base visitDrawable also descends through composite
 * expressions.
 */
package obrilia;

import java.util.Iterator;

/**
 * Element visitor
 */
public class ElementVisitor {
    private final boolean recurse;

    public ElementVisitor(final boolean recurse) {
        this.recurse = recurse;
    }

    public void visitPage(final ControlFlowGraph cfg) {
        for (Iterator it = cfg.getBlocks().iterator(); it.hasNext();) {
            final BasicBlock node = (BasicBlock) it.next();
            visitNode(node);
        }
    }

    public void visitNode(final BasicBlock node) {
        for (Iterator iter = node.statements.iterator(); iter.hasNext();) {
            final Stmt element = (Stmt) iter.next();
            visitElement(element);
        }
        for (Iterator iter = node.branches.iterator(); iter.hasNext();) {
            final Branch annotation = (Branch) iter.next();
            visitAnnotation(annotation);
        }
    }

    /**
     * Assignments, non-null return values and assert expressions are visited as top-level. The
     * listed statement kinds carry nothing to visit. Any other type throws a RuntimeException
     * naming its class, so a new Stmt subclass must be added here.
     */
    public void visitElement(final Stmt element) {
        if (element instanceof AssignStmt) {
            visitTextElement((AssignStmt) element);
        } else if (element instanceof ReturnStmt) {
            final ReturnStmt returnStmt = (ReturnStmt) element;
            final Expression2 expr = returnStmt.getExpr();
            if (expr != null)
                visitDrawable(expr, true);
        } else if (element instanceof AssertStmt) {
            final AssertStmt assertStmt = (AssertStmt) element;
            visitDrawable(assertStmt.getExpr(), true);
        } else if (element instanceof MissingStmt
                || element instanceof AbstractStmt
                || element instanceof EmptyStackStmt
                || element instanceof ArtElement) {
            // Don't do anything!
        } else {
            throw new RuntimeException(String.valueOf(element.getClass()));
        }
    }

    /**
     * The source is visited with topLevel true before the destination, which is optional and is
     * passed with topLevel false.
     */
    protected void visitTextElement(final AssignStmt assignStmt) {
        visitDrawable(assignStmt.getSrc(), true);
        if (assignStmt.getDest() != null)
            visitDrawable(assignStmt.getDest(), false);
    }

    public void visitAnnotation(final Branch annotation) {
        if (annotation.getCondition() != null)
            visitDrawable(annotation.getCondition(), true);
    }

    public void visitDrawable(final Expression2 expr, final boolean topLevel) {
        if (recurse)
            visitDrawableChildren(expr);
    }

    /**
     * Descends depth-first through CompositeExpression children by calling itself rather than
     * visitDrawable; any other kind of expression ends the walk.
     */
    public void visitDrawableChildren(final Expression2 expr) {
        if (expr instanceof CompositeExpression) {
            final CompositeExpression compositeExpression = (CompositeExpression) expr;
            for (Iterator iter = compositeExpression.getChildren().iterator(); iter.hasNext();) {
                final Expression2 child = (Expression2) iter.next();
                visitDrawableChildren(child);
            }
        }
    }
}
