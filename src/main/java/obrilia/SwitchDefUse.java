/*
 * Scans each block for a pair of adjacent assignments where the first copies register x into a
 * destination a and the second assigns x plus a constant to d. It swaps them and rewrites the copy
 * as d plus the negated constant. For example, a = x; d = x + 4 becomes d = x + 4; a = d + -4.
 */
package obrilia;

import java.util.List;

/** Moves the definition of a register offset above the copy that uses the register. */
public class SwitchDefUse extends DecompilerPass
{
	public SwitchDefUse()
	{
		super("switch_def_use", "switch def and usage", DumpLevel.STATEMENTS);
	}

	@Override public void run(MethodContext methodContext, Decompiler decompiler)
	{
		for (BasicBlock2 block : (List<BasicBlock2>) decompiler.getBlocks()) {
			for (int i=0; i<block.statements.size()-1; i++) {
				Stmt stmt1 = (Stmt) block.statements.get(i);
				Stmt stmt2 = (Stmt) block.statements.get(i + 1);
				if (stmt1 instanceof AssignStmt && stmt2 instanceof AssignStmt) {
					AssignStmt as1 = (AssignStmt)stmt1;
					AssignStmt as2 = (AssignStmt) stmt2;
					if (as1.getDest() != null && as1.getSrc() instanceof Register
							&& as2.getDest() != null && as2.getSrc() instanceof SumOperation) {
						Register reg1 = (Register) as1.getSrc();
						Register reg2 = as2.getDest();
						SumOperation sumOperation = (SumOperation) as2.getSrc();
						if (sumOperation.hasConstantOperand() && sumOperation.getNonConstant().equals(reg1)) {
							// Reswap the statements
							NegationExpr inv = new NegationExpr(sumOperation.getConstant());
							// The negation records the original sum as an equal trait.
							inv.addEqualTrait(sumOperation);
							as1.setSrc(new SumOperation(reg2, inv));
							block.statements.set(i, stmt2);
							block.statements.set(i + 1, stmt1);

							// After the increment this restarts the loop at index 0, so the whole
							// block is rescanned after every swap.
							i = -1;
						}
					}
				}
			}
		}
	}
}
