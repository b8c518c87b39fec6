/*
 * Looks through a block's phi assignments for one with two operands that mentions a given
 * register. It reports that statement and the phi's other operand, and both results stay null when
 * nothing matches.
 */
package obrilia;

class ConditionFinder {

    private BasicBlock2 block;
    private Register variable;
    private AssignStmt statement;
    private Expression2 expression;

    public ConditionFinder(CfToTernary conf, BasicBlock2 block, Register variable) {
        this.block = block;
        this.variable = variable;
    }

    public AssignStmt getStatement() {
        return statement;
    }

    public Expression2 getExpression() {
        return expression;
    }

    /**
     * Clears the previous results before searching. Each special statement is cast to an
     * AssignStmt with a Phi source, so any other special shape fails the cast.
     */
    public ConditionFinder findUse() {
        this.statement = null;
        this.expression = null;
        for(Stmt stmt : block.statements) {
            if(!stmt.isSpecial()) {
                continue;
            }
            AssignStmt phiAssign = (AssignStmt) stmt;
            Phi phi = (Phi) phiAssign.getSrc();
            if(phi.sameAs(variable) && phi.childCount() == 2) {
                this.statement = phiAssign;
                this.expression = otherOperand(phi, variable);
                break;
            }
        }
        return this;
    }

    /**
     * Returns the operand opposite reg. If child 0 equals reg, child 1 is returned even when it
     * too equals reg, and if neither child equals reg the method throws.
     */
    private Expression2 otherOperand(CompositeExpression expr, Register reg) {
        assert expr.childCount() == 2;
        if(expr.getChild(0).equals(reg)) {
            return expr.getChild(1);
        }
        if(expr.getChild(1).equals(reg)) {
            return expr.getChild(0);
        }
        throw new RuntimeException();
    }
}
