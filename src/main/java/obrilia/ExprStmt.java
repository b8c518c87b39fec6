/*
 * Statement that evaluates one expression without assigning the result, tied to a line index. The
 * expression is rewritten as a right-hand-side use. Equality covers the superclass state plus the
 * expression.
 */
package obrilia;

import java.util.Objects;

public final class ExprStmt extends BlockStatement {

   private Expression2 expr;

   public ExprStmt(Expression2 expr, int lineIndex) {
      super(lineIndex);
      // Rejects a null expression. The error message is built lazily and includes the line index.
      this.expr = Objects.requireNonNull(expr, ()->"Block with id " + lineIndex);
   }

   public Expression2 getExpr() {
      return expr;
   }

   @Override
   public boolean replaceExprs(ContextReplacer replacer) {
      Expression2 oldExpr = this.expr;
      expr = replacer.replace(expr, UsageContext.StatementRightHandSide);
      return expr != oldExpr;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // The superclass comparison comes first, so statements at different line state are unequal
      // even when their expressions match.
      if (!super.equals(o)) return false;

      ExprStmt other = (ExprStmt) o;

      if (expr != null ? !expr.equals(other.expr) : other.expr != null) return false;

      return true;
   }

   @Override
   public int hashCode() {
      int result = super.hashCode();
      result = 31 * result + (expr != null ? expr.hashCode() : 0);
      return result;
   }

}
