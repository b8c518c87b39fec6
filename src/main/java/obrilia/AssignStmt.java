/*
 * Assignment of a source expression to an optional register destination. A null destination means
 * the value is computed and then discarded. The constructor attaches both expressions to this
 * statement and makes their primitive sizes agree. The setters and replaceExprs keep the source
 * free of MarkedNode. replaceExprs rewrites the source as a right-hand-side use and the
 * destination as a left-hand-side use. Equality and hashing cover the source and destination but
 * not the statement type.
 */
package obrilia;

import javax.annotation.Nullable;

public class AssignStmt extends Stmt {

   private Expression2 src;

   @Nullable
   private Register dest;

   public AssignStmt(StmtType type, Expression2 src, @Nullable Register dest) {
      super(type);

      // An expression that already has a parent is swapped for its normalized form before this
      // statement becomes its parent, so it is not attached to two statements. The destination
      // gets the same treatment, and its result is cast back to Register.
      if (src.parent != null) {
         src = src.normalize();
      }
      if (dest != null && dest.parent != null) {
         dest = (Register) dest.normalize();
      }

      this.src = src;
      src.setParent(this);


      this.dest = dest;
      if (dest != null) {
         dest.setParent(this);
         // Size unification needs both sides, so it runs only when there is a destination.
         unifySizes();
      }

      assertNotLoad();
   }

   /**
    * Throws if neither side has a size or if the two sizes differ. If only one side has a size,
    * the other copies it. For example, a source with no size assigned to a sized register takes
    * the register's size.
    */
   private void unifySizes() {
      if (src.size == null && dest.size == null)
         throw new RuntimeException("Neither src nor dest has a primitive size.");

      if (src.size == null)
         src.copySizeFrom(dest);
      else if (dest.size == null)
         dest.copySizeFrom(src);
      else if (src.size != dest.size)
         throw new RuntimeException("The primitive sizes of src and dest differ. Sizes are src=" + src.size + " dest=" + dest.size + " Expressions are src=" + src + " dest=" + dest);
   }

   @Override
   public void simplify() {
      // The source is replaced by a copy of itself, and then the MarkedNode rule is checked again.
      src = src.copy();
      assertNotLoad();
   }

   private void assertNotLoad() {
      // A memory destination must not be a direct source; a write to it is turned into a store
      // (LoadNode) first.
      assert !(src instanceof MarkedNode);
   }

   public Expression2 getSrc() {
      return src;
   }

   @Nullable
   public Register getDest() {
      return dest;
   }

   public void setSrc(Expression2 src) {
      this.src = src;
      // A new source must agree in size with the existing destination. setDest below does no such
      // check.
      if (dest != null)
         unifySizes();

      assertNotLoad();
   }

   public void setDest(@Nullable Register dest) {
      this.dest = dest;

      assertNotLoad();
   }


   @Override
   public boolean replaceExprs(ContextReplacer replacer) {
      Expression2 oldSrc = src;
      Register oldDest = dest;

      // The source is replaced as a right-hand-side use and the destination as a left-hand-side
      // use, so the replacer can treat the two differently.
      src = replacer.replace(src, UsageContext.StatementRightHandSide);

      if (dest != null) {
         Expression2 newDest = replacer.replace(dest, UsageContext.StatementLeftHandSide);

         // A VoidValue result drops the destination, which turns the statement into a discarded
         // computation. A Register result is kept. Any other result is rejected.
         if (newDest instanceof VoidValue)
            dest = null;
         else if (newDest instanceof Register)
            dest = (Register) newDest;
         else
            throw new RuntimeException("newDest is not a RegisterExp: old src=" + oldSrc + " old dest=" + oldDest + " new src=" + src + " new dest=" + newDest + " replacer =" + replacer);
      }

      // Changes are detected by reference identity. A replacer that hands back the same objects
      // counts as no change.
      return oldSrc != src  ||  oldDest != dest;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      AssignStmt other = (AssignStmt) o;

      // The statement type takes no part in equality or hashing.
      if (dest != null ? !dest.equals(other.dest) : other.dest != null) return false;
      if (src != null ? !src.equals(other.src) : other.src != null) return false;

      return true;
   }

   @Override
   public int hashCode() {
      int result = 0;
      result = 31 * result + (src != null ? src.hashCode() : 0);
      result = 31 * result + (dest != null ? dest.hashCode() : 0);
      return result;
   }

   @Override
   public String toString() {
      Stringifier printer = new ExpressionWriter(PrintOptions.DEFAULT);
      // With a destination the text is "dest = src". Without one the source is printed behind a
      // "(void)" prefix.
      if (dest != null)
         return printer.toText(dest) + " = " + printer.toText(src);

      return "(void) " + printer.toText(src);
   }

   @Override
   public Stmt copy() {
      // Both expressions are normalized so the copy gets its own detached expressions. The copy
      // keeps the same statement type.
      Expression2 newDest = dest != null ? dest.normalize() : null;
      return new AssignStmt(type, src.normalize(), (Register)newDest);
   }

   @Override
   public boolean isSpecial() {
      // Assignments from a Phi count as special.
      return getSrc() instanceof Phi;
   }
}
