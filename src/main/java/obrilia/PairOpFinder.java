/*
 * Finds in a join block the first phi assignment with exactly two operands that mentions both
 * given registers, for tryMergeBothBranches to remove; getStatement is null when none matches.
 */
package obrilia;

class PairOpFinder {

    private BasicBlock2 block;
    private final Register left;
    private final Register right;
    private AssignStmt statement;

    public PairOpFinder(CfToTernary cfToTernary, BasicBlock2 block, Register left, Register right) {
        this.block = block;
        this.left = left;
        this.right = right;
    }

    public AssignStmt getStatement() {
        return statement;
    }

    /**
     * Clears the previous result first. Each special statement is cast to an AssignStmt with a Phi
     * source, so any other special shape fails the cast.
     */
    public PairOpFinder findPair() {
        statement = null;
        for(Stmt stmt : block.statements) {
            if(!stmt.isSpecial()) {
                continue;
            }
            AssignStmt phiAssign = (AssignStmt) stmt;
            Phi phi = (Phi) phiAssign.getSrc();
            if(phi.sameAs(left) && phi.sameAs(right) && phi.childCount() == 2) {
                this.statement = phiAssign;
                break;
            }
        }
        return this;
    }
}
