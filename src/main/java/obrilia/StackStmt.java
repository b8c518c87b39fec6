/*
 * Base for statements that record an integer stack change and hold no expressions of their own.
 * Their type is always NORMAL. Two stack statements are equal when they are the same class and
 * have the same change value, and the hash depends on the change alone.
 */
package obrilia;

public abstract class StackStmt extends Stmt {
   private final int change;

   protected StackStmt(int change) {
      super(StmtType.NORMAL);
      this.change = change;
   }

   public int getChange() {
      return change;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      StackStmt other = (StackStmt) o;

      // The getClass check above already separates subclasses, so only the change value is
      // compared here.
      if (change != other.change) return false;

      return true;
   }

   @Override
   public int hashCode() {
      int result = 0;
      result = 31 * result + change;
      return result;
   }

   @Override
   public String toString() {
      return "StackStmt{change=" + change + '}';
   }
}
