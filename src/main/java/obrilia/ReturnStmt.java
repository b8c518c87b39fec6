/*
 * Statement that returns the value of one required expression. The expression can be replaced by
 * simplify, which takes a copy, or by replaceExprs, which treats it as a right-hand-side use. The
 * statement type is always NORMAL. Equality and hashing depend only on the expression.
 */
package obrilia;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class ReturnStmt extends Stmt {

   private Expression2 expr;

   public ReturnStmt(@Nonnull Expression2 expr) {
      super(StmtType.NORMAL);
      this.expr = Objects.requireNonNull(expr);
   }

   public Expression2 getExpr() {
      return expr;
   }

   @Override
   public void simplify() {
      // Simplifying swaps the expression for a copy of itself.
      expr = expr.copy();
   }

   @Override
   public boolean replaceExprs(ContextReplacer replacer) {
      Expression2 oldExpr = expr;
      expr = replacer.replace(expr, UsageContext.StatementRightHandSide);
      // Reports a change only when the replacer returns a different object.
      return oldExpr != expr;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ReturnStmt other = (ReturnStmt) o;

      if (expr != null ? !expr.equals(other.expr) : other.expr != null) return false;

      return true;
   }

   @Override
   public int hashCode() {
      int result = 0;
      result = 31 * result + (expr != null ? expr.hashCode() : 0);
      return result;
   }

   @Override
   public String toString() {
      if (expr == null)
         return "Return";

      Stringifier printer = new ExpressionWriter(PrintOptions.DEFAULT);

      return "Return " + printer.toText(expr);
   }

   @Override
   public Stmt copy() {
      // The copy gets a normalized expression instead of sharing this one.
      return new ReturnStmt(expr.normalize());
   }
}
