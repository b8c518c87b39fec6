/*
 * Scans blocks in order for an IfStmt with a single target whose target block holds just one
 * IfStmt, also with a single target. The first such if is replaced by an IfStmt on the LogicalAnd
 * of both conditions that jumps to the second target, and run returns true. It returns false when
 * nothing matches. The bypassed block stays in the graph.
 */
package obrilia;

/**
 * Simple transform that collapses an if-goto whose target block only
 * holds another if-goto:
 *
 * if (b1) goto L1;
 * L1: if (b2) goto L2;
 * -->
 * if (b1 && b2) goto L2;
 */
public class GotoChainCollapser extends BaseTransform {
    
    @Override
    public boolean run(ControlFlowGraph<? extends BasicBlock> cfg) {
        for (BasicBlock block : cfg.getBlocks()) {
            int statementCount = block.statements.size();
            for (int i = 0; i < statementCount; ++i) {
                Stmt statement = block.statements.get(i);
                if (statement instanceof IfStmt) {
                    IfStmt ifStmt = (IfStmt)statement;
                    // A false target of -1 marks an if that has only a true target, as in if (b1)
                    // goto L1.
                    if (ifStmt.getFalseTarget() == -1) {
                        BasicBlock next =
                                cfg.getBlock(ifStmt.getTrueTarget());
                        // The target block must hold exactly one statement, so jumping past it
                        // skips no other statement.
                        if (next.statements.size() == 1) {
                            Stmt statement1 = next.statements.get(0);
                            if (statement1 instanceof IfStmt) {
                                IfStmt nextIf = (IfStmt)statement1;
                                if (nextIf.getFalseTarget() == -1) {
                                    // Now transform.
                                    assert next.jumps.isEmpty();
                                    assert next.isIncluded();
                                    IfStmt nif = new IfStmt(
                                            new LogicalAnd(
                                                    ifStmt.getCondition(),
                                                    nextIf.getCondition()
                                            ),
                                            nextIf.getTrueTarget(),
                                            -1);
                                    // Only the outer if is replaced; the inner block keeps its if,
                                    // so other jumps into that block behave as before.
                                    block.statements.set(i, nif);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
