/*
 * Statement holding no expressions, so replaceExprs always returns false.
 */
package obrilia;

public final class EmptyStmt extends AbstractStmt {
   @Override
   public boolean replaceExprs(ContextReplacer replacer) {
      return false;
   }
}
