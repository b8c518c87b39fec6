package obrilia;

/**
 * Visits the assignments among statements; other statements are passed over. A visit that changes
 * a statement marks the flag it is given.
 */
public abstract class AssignmentVisitor {
	public void visit(ChangeFlag flag, Stmt stmt) {
		if (stmt instanceof AssignStmt)
			visitAssignment(flag, (AssignStmt) stmt);
	}

	protected abstract void visitAssignment(ChangeFlag flag, AssignStmt stmt);
}
