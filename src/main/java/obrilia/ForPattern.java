/*
 * Holds what PatternFinder.addForPattern matched for a counted loop: the id of the block holding
 * the comparison, that comparison statement, and three assignments, in the constructor's parameter
 * order. It only stores these values and prints them.
 */
package obrilia;

public class ForPattern {
  public final int blockId;
  public final ExprStmt loopStatement;
  public final AssignStmt initialSetter;
  public final AssignStmt copyStatement;
  public final AssignStmt updateStatement;

  public ForPattern(int blockId, ExprStmt loopStatement, AssignStmt initialSetter, AssignStmt copyStatement, AssignStmt updateStatement) {
    this.blockId = blockId;
    this.loopStatement = loopStatement;
    this.initialSetter = initialSetter;
    this.copyStatement = copyStatement;
    this.updateStatement = updateStatement;
  }

  @Override
  public String toString() {
    return "GeneralFor{" +
           "blockIdContainingWhile=" + blockId +
           ", doWhileStmt=" + loopStatement +
           ", initialSetter=" + initialSetter +
           ", copyStatement=" + copyStatement +
           ", updateStatement=" + updateStatement +
           '}';
  }
}
