package obrilia;

import java.util.Objects;

/**
 * A while loop: while the condition holds, the block named by the target id runs.
 */
public final class AssignNextStatement extends BlockStatement {
   private Expression2 condition;

   public AssignNextStatement(Expression2 condition, int bodyId) {
      super(bodyId);
      this.condition = Objects.requireNonNull(condition, "No condition given");
   }

   public Expression2 getCondition() {
      return condition;
   }

   @Override
   public boolean replaceExprs(ContextReplacer replacer) {
      Expression2 oldCondition = condition;
      condition = replacer.replace(condition, UsageContext.StatementRightHandSide);
      return condition != oldCondition;
   }

   @Override
   public boolean equals(Object o) {
      return super.equals(o) && condition.equals(((AssignNextStatement) o).condition);
   }

   @Override
   public int hashCode() {
      return 31 * super.hashCode() + condition.hashCode();
   }
}
