/*
 * Two-way branch: a condition expression with integer targets for its true and false outcomes.
 * Only the condition can be rewritten by replaceExprs, where it is treated as a right-hand-side
 * use. The targets are fixed at construction. Equality covers the condition and both targets.
 */
package obrilia;

import java.util.Objects;

public final class IfStmt extends AbstractStmt {

   private Expression2 condition;

   private final int trueTarget, falseTarget;

   public IfStmt(final Expression2 condition, final int trueTarget, final int falseTarget) {
      // A null condition is rejected at construction.
      this.condition = Objects.requireNonNull(condition, "No condition given");
      this.trueTarget = trueTarget;
      this.falseTarget = falseTarget;
   }

   public int getTrueTarget() {
      return trueTarget;
   }

   public int getFalseTarget() {
      return falseTarget;
   }

   public Expression2 getCondition() {
      return condition;
   }

   @Override
   public boolean replaceExprs(ContextReplacer replacer) {
      Expression2 oldCondition = condition;
      condition = replacer.replace(condition, UsageContext.StatementRightHandSide);
      // A change is reported only when the replacer returns a different object.
      return condition != oldCondition;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      IfStmt other = (IfStmt) o;

      // The statement type is not part of equality or hashing. The hash combines the condition,
      // the true target and then the false target.
      if (falseTarget != other.falseTarget) return false;
      if (trueTarget != other.trueTarget) return false;
      if (condition != null ? !condition.equals(other.condition) : other.condition != null) return false;

      return true;
   }

   @Override
   public int hashCode() {
      int result = 0;
      result = 31 * result + (condition != null ? condition.hashCode() : 0);
      result = 31 * result + trueTarget;
      result = 31 * result + falseTarget;
      return result;
   }
}
