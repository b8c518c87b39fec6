package obrilia;

/**
 * Assignment carrying one more expression; equals and hashCode ignore that expression.
 */
public class ExtendedAssignStmt extends AssignStmt {
   private final Expression extraExpr;

   public ExtendedAssignStmt(AssignStmt stmt, Expression extraExpr) {
      super(stmt.getType(), stmt.getSrc(), stmt.getDest());
      this.extraExpr = extraExpr;
   }

   public Expression getExtraExpr() {
      return extraExpr;
   }
}
