package obrilia;

/**
 * Leaves the enclosing loop; it is printed as "break;". It has no expressions.
 */
public final class ContinueStatement extends AbstractStmt {
   @Override
   public boolean replaceExprs(ContextReplacer replacer) {
      return false;
   }

   @Override
   public boolean equals(Object o) {
      return o != null && o.getClass() == getClass();
   }

   @Override
   public int hashCode() {
      return ContinueStatement.class.hashCode();
   }
}
