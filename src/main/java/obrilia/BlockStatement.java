package obrilia;

/**
 * A statement that stands for a block: it carries the id of the block it leads to.
 */
public abstract class BlockStatement extends AbstractStmt {
   private final int targetId;

   protected BlockStatement(int targetId) {
      this.targetId = targetId;
   }

   public int getTargetId() {
      return targetId;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      return targetId == ((BlockStatement) o).targetId;
   }

   @Override
   public int hashCode() {
      return targetId;
   }
}
