/*
 * Visits expressions, recursively when asked, and records each place where the target register
 * appears. A phi argument adds the enclosing assignment, a destination of an assignment adds
 * nothing, and any other use adds null with a warning. TernaryRewriter.findPhi reads the collected
 * list.
 */
package obrilia;

import java.util.List;

class UsageCollector extends ElementVisitor {
    final Register target;
    final List found;
    final TernaryRewriter owner;

    UsageCollector(final TernaryRewriter owner, final boolean recursive, final Register target, final List found) {
        super(recursive);
        this.owner = owner;
        this.target = target;
        this.found = found;
    }

    @Override
    public void visitDrawableChildren(Expression2 p) {
        // Children are visited first, so nested uses are recorded before this node's own.
        super.visitDrawableChildren(p);
        if (p.equals(target)) {
            if (p.parent instanceof Phi) {
                // Is it a phi containing this variable?
                final Phi phi = (Phi) p.parent;
                // A phi is expected to sit directly under an assignment; two uses in one phi add
                // that assignment twice.
                final AssignStmt as = (AssignStmt) phi.parent;
                found.add(as);
            } else if (p.parent instanceof AssignStmt) {
                // Is it a direct assignment to this variable?
                final AssignStmt as = (AssignStmt) p.parent;
                assert target.equals(as.getDest());
            } else {
                TernaryRewriter.log.warn("There is a usage of " + target + " which is strange. Parent " + p.parent);
                // The null entry makes findPhi reject the register.
                found.add(null);
            }
        }
    }
}
