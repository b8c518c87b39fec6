/*
 * Assignment rebuilt from the type, source and destination of an existing AssignStmt, plus one
 * extra expression. Expressions that still have a parent are normalized by the superclass
 * constructor.
 */
package obrilia;

public class ExtendedAssignStmt extends AssignStmt {
   private final Expression2 extraExpr;

   public ExtendedAssignStmt(AssignStmt stmt, Expression2 extraExpr) {
      super(stmt.getType(), stmt.getSrc(), stmt.getDest());
      this.extraExpr = extraExpr;
   }

   public Expression2 getExtraExpr() {
      return extraExpr;
   }
}
