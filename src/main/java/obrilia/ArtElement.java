package obrilia;

import java.util.Objects;

/**
 * A test statement, printed as test(first, second, third). It counts as trivial when all three
 * arguments are leaves, so a block holding it may still be duplicated.
 */
public final class ArtElement extends Stmt {
   private Expression2 firstArg;
   private Expression2 secondArg;
   private Expression2 thirdArg;

   public ArtElement(Expression2 firstArg, Expression2 secondArg, Expression2 thirdArg) {
      super(StmtType.NORMAL);
      this.firstArg = Objects.requireNonNull(firstArg);
      this.secondArg = Objects.requireNonNull(secondArg);
      this.thirdArg = Objects.requireNonNull(thirdArg);
   }

   public Expression2 getFirstArg() {
      return firstArg;
   }

   public Expression2 getSecondArg() {
      return secondArg;
   }

   public Expression2 getThirdArg() {
      return thirdArg;
   }

   public boolean isTrivial() {
      return firstArg.isLeaf() && secondArg.isLeaf() && thirdArg.isLeaf();
   }

   @Override
   public void simplify() {
      firstArg = firstArg.copy();
      secondArg = secondArg.copy();
      thirdArg = thirdArg.copy();
   }

   @Override
   public boolean replaceExprs(ContextReplacer replacer) {
      Expression2 oldFirst = firstArg, oldSecond = secondArg, oldThird = thirdArg;
      firstArg = replacer.replace(firstArg, UsageContext.StatementRightHandSide);
      secondArg = replacer.replace(secondArg, UsageContext.StatementRightHandSide);
      thirdArg = replacer.replace(thirdArg, UsageContext.StatementRightHandSide);
      return firstArg != oldFirst || secondArg != oldSecond || thirdArg != oldThird;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ArtElement other = (ArtElement) o;
      return firstArg.equals(other.firstArg) && secondArg.equals(other.secondArg) && thirdArg.equals(other.thirdArg);
   }

   @Override
   public int hashCode() {
      return Objects.hash(firstArg, secondArg, thirdArg);
   }
}
