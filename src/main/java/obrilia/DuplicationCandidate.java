package obrilia;

/**
 * A block that may be copied once for each block that passes control to it.
 */
public class DuplicationCandidate {
  public final int blockId;
  public final int statementCount;
  public final int successorCount;

  public DuplicationCandidate(int blockId, int statementCount, int successorCount) {
    this.blockId = blockId;
    this.statementCount = statementCount;
    this.successorCount = successorCount;
  }

  @Override
  public String toString() {
    return "L" + blockId + "(" + statementCount + " statements, " + successorCount + " successors)";
  }
}
