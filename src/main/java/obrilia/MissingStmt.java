/*
 * Placeholder statement that carries only a message. It has no expressions, so simplifying does
 * nothing and replaceExprs never reports a change. Equality, hashing and printing use the message
 * alone.
 */
package obrilia;

public final class MissingStmt extends Stmt {
   private final String message;

   public MissingStmt(String message) {
      super(StmtType.NORMAL);
      this.message = message;
   }

   public String getMessage() {
      return message;
   }

   @Override
   public void simplify() {
   }

   @Override
   public boolean replaceExprs(ContextReplacer replacer) {
      // Holds no expressions, so no replacement can happen.
      return false;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      MissingStmt other = (MissingStmt) o;

      if (message != null ? !message.equals(other.message) : other.message != null) return false;

      return true;
   }

   @Override
   public int hashCode() {
      int result = 11;
      result = 31 * result + (message != null ? message.hashCode() : 0);
      return result;
   }

   @Override
   public String toString() {
      return "Missing " + message;
   }

   @Override
   public Stmt copy() {
      // The copy keeps the message and gets the NORMAL type from the constructor.
      return new MissingStmt(message);
   }
}
