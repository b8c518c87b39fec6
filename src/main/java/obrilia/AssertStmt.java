/*
 * Statement that wraps a single condition expression together with a statement type. Callers read
 * the expression with getExpr. They swap it with setExpr or rewrite it in place through
 * replaceExprs. The expression is treated as a right-hand-side use. Equality and hashing look only
 * at the expression and ignore the statement type.
 */
package obrilia;

public class AssertStmt extends Stmt {

   private Expression2 expr;

   public AssertStmt(StmtType type, Expression2 expr) {
      super(type);
      this.expr = expr;
   }

   @Override
   public void simplify() {
      // Simplifying replaces the held expression with a copy of itself.
      expr = expr.copy();
   }

   @Override
   public boolean replaceExprs(ContextReplacer replacer) {
      Expression2 oldExpr = expr;
      expr = replacer.replace(expr, UsageContext.StatementRightHandSide);
      return oldExpr != expr;
   }

   @Override
   public String toString() {
      Stringifier printer = new ExpressionWriter(PrintOptions.DEFAULT);
      return "AssertStmt{" + printer.toText(expr) + "}";
   }

   public Expression2 getExpr() {
      return expr;
   }

   public void setExpr(Expression2 expr) {
      // The old expression is told about its replacement before the field switches to the new one.
      this.expr.replaceWith(expr);
      this.expr = expr;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      AssertStmt other = (AssertStmt) o;

      // The statement type is not compared, so two asserts with equal expressions are equal
      // whatever their types.
      if (expr != null ? !expr.equals(other.expr) : other.expr != null) return false;

      return true;
   }

   @Override
   public int hashCode() {
      int result = 0;
      result = 31 * result + (expr != null ? expr.hashCode() : 0);
      return result;
   }
}
