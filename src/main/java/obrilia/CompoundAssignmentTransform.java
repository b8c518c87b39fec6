/*
 * Rewrites assignments whose source is a composite expression containing the destination register
 * into an ExtendedAssignStmt that keeps only the other operands. run visits every statement of
 * every block, and createCompoundAssignment either builds the replacement or returns the statement
 * unchanged. buildCompoundOperand turns the leftover operand list into a single expression.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

public class CompoundAssignmentTransform extends DecompilerPass {

    public CompoundAssignmentTransform() {
        super("compoundAssignments", "Create compound assignments", DumpLevel.STATEMENTS);
    }

    @Override
    protected void run(MethodContext ctx, Decompiler ast) {
        for (BasicBlock2 block : ast.getBlocks()) {
            // Each statement is replaced by index, so the list size stays the same and the index
            // stays valid.
            for (int i = 0; i < block.statements.size(); i++) {
                Stmt stmt = block.statements.get(i);

                if (stmt instanceof AssignStmt) {
                    AssignStmt assignment = (AssignStmt) stmt;

                    if (assignment.getDest() != null) {
                        AssignStmt newAssign = createCompoundAssignment(assignment);
                        block.statements.set(i, newAssign);
                    }
                }
            }
        }
    }

    private AssignStmt createCompoundAssignment(AssignStmt stmt) {
        Expression2 src = stmt.getSrc();
        Register dest = stmt.getDest();

        if (!(src instanceof CompositeExpression))
            return stmt;

        if (!((CompositeExpression) src).getChildren().contains(dest))
            return stmt;

        List<Expression2> newSrcList = new ArrayList<>(((CompositeExpression) src).getChildren());
        // The position is read before the removal because, for BinaryBitOp and AddNode, only a
        // destination in first position qualifies.
        int oldIndexInSrc = newSrcList.indexOf(dest);

        // remove(Object) drops only the first occurrence, so a destination that appears twice
        // leaves one copy among the operands.
        boolean removed = newSrcList.remove(dest);
        assert( removed );

        // For these node kinds, where the destination sat does not matter. Example: r =
        // SumOperation(a, r, b) becomes a compound assignment with SumOperation(a, b).
        if (src instanceof SumOperation || src instanceof AnyOf || src instanceof AssociativeExpr || src instanceof XorNode
            || src instanceof BitwiseAnd || src instanceof OrNode || src instanceof OrExpr) {

            Expression2 newExpr = buildCompoundOperand(src, newSrcList);
            return new ExtendedAssignStmt(stmt, newExpr.copy());
        }

        if (src instanceof BinaryBitOp || src instanceof AddNode) {
            // Example: r = AddNode(r, c) becomes a compound assignment with operand c, but
            // AddNode(c, r) has index 1 and is left unchanged.
            if (oldIndexInSrc == 0) {
                // The destination was the first operand, only the second one remains
                assert newSrcList.size() == 1;
                newSrcList.get(0).addEqualTrait(src);

                return new ExtendedAssignStmt(stmt, newSrcList.get(0).copy());
            }
        }

        // Not a compound assignment
        return stmt;
    }

    private Expression2 buildCompoundOperand(Expression2 src, List<Expression2> newSrcList) {
        Expression2 newExpr;

        // Two or more remaining operands are wrapped in a new node of the source's class, and a
        // single one is used directly. An empty list, where the destination was the only child,
        // makes get(0) throw IndexOutOfBoundsException.
        if (newSrcList.size() > 1)
            newExpr = NodeFactory.INSTANCE.createWithChildren(src.getClass(), newSrcList);
        else
            newExpr = newSrcList.get(0);

        newExpr.addEqualTrait(src);
        return newExpr;
    }

}
