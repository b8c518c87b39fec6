/*
 * Stack change that holds no expressions, so simplifying does nothing and replaceExprs never
 * reports a change.
 */
package obrilia;

public final class EmptyStackStmt extends StackStmt {
   public EmptyStackStmt(int change) {
      super(change);
   }

   @Override
   public void simplify() {

   }

   @Override
   public boolean replaceExprs(ContextReplacer replacer) {
      return false;
   }
}
