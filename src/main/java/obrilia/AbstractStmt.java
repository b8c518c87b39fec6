/*
 * Base for statements whose type always starts as NORMAL.
 */
package obrilia;

public abstract class AbstractStmt extends Stmt {
   protected AbstractStmt() {
      super(StmtType.NORMAL);
   }

   @Override
   public void simplify() {
      throw new RuntimeException();
   }
}
