package obrilia;

/**
 * Turns special assignments that mention the target, and whose source
 * is not a phi, back into normal assignments.
 */
class StateResetVisitor extends AssignmentVisitor
{
	final ContextualReplacer target;
	final BasicBlock2 owner;

	StateResetVisitor(BasicBlock2 owner, ContextualReplacer target)
	{
		this.owner = owner;
		this.target = target;
	}

	@Override
	protected void visitAssignment(ChangeFlag parentFlag, AssignStmt stmt)
	{
		// Normal assignments and ones that do not touch the target stay unchanged.
		if (!stmt.isSpecial()) return;
		if (!stmt.replaceExprs(target)) return;
		// A phi source keeps its special kind.
		if (stmt.getSrc() instanceof Phi) return;
		stmt.setType(StmtType.NORMAL);
		// The change is reported so the enclosing pass knows to run again or propagate.
		parentFlag.markChanged();
	}
}
