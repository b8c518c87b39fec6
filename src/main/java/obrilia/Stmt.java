/*
 * Root of all statements. It holds an optional back-reference to the containing block and a
 * statement type, which is NORMAL unless changed by the constructor or setType. copy, equals and
 * hashCode throw unless a subclass overrides them. The type passed to the constructor must not be
 * null.
 */
package obrilia;

import java.util.Objects;

import javax.annotation.Nullable;

public abstract class Stmt implements Replaceable {
   /**
    * The block containing this statement.
    */
   @Nullable
   private StmtBlock block;

   protected StmtType type = StmtType.NORMAL;

   /**
    * Sets the block of this statement.
    * @param block the block of this statement
    */
   public void setBlock(@Nullable StmtBlock block) {
      this.block = block;
   }

   public Stmt copy() {
      // The default throws, so only subclasses that override copy can be copied.
      throw new RuntimeException("Implement me for " + getClass());
   }

   protected Stmt(StmtType type) {
      this.type = Objects.requireNonNull(type, "No statement type given");
   }

   public StmtType getType() {
      return type;
   }

   public void setType(StmtType type) {
      this.type = type;
   }

   @Nullable
   public StmtBlock getBlock() {
      return block;
   }

   public abstract void simplify();

   @Override
   public int hashCode() {
      // Throws so that a subclass without its own hashCode fails as soon as it is hashed or
      // compared.
      throw new RuntimeException("hashCode() override missing in " + getClass().getName());
   }

   @Override
   public boolean equals(Object o) {
      throw new RuntimeException("equals() override missing in " + getClass().getName());
   }
   
   @Override
   public String toString() {
      // Uses Object's identity hash through super, because this class's own hashCode throws.
      return getClass().getName() + "@" + Integer.toHexString(super.hashCode());
   }

   public boolean isSpecial() {
      return false;
   }
}
