/*
 * Statement that selects by an expression within a range, holding the expression, a minimum, a
 * maximum and a default value. It is tied to a line index through BlockStatement. All of its
 * fields are final after construction.
 */
package obrilia;

public class MultiwayStmt extends BlockStatement {

   private final Expression2 expr;
   private final int minValue;
   private final int maxValue;
   private final int defaultValue;

   public MultiwayStmt(Expression2 expr, int minValue, int maxValue, int defaultValue, int lineIndex) {
      // The superclass keeps the line index.
      super(lineIndex);
      this.expr = expr;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.defaultValue = defaultValue;
   }

   public Expression2 getExpr() {
      return expr;
   }

   public int getMinValue() {
      return minValue;
   }

   public int getMaxValue() {
      return maxValue;
   }

   public int getDefaultValue() {
      return defaultValue;
   }

   @Override
   public boolean replaceExprs(ContextReplacer replacer) {
      throw new RuntimeException();
   }
}
