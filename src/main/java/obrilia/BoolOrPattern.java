/*
 * Describes a block whose branch list jumps to one target block more than once, and answers index
 * questions about those branches. The list is read from the start block when the pattern is built,
 * and each query scans it for branches to targetBlockId.
 */
package obrilia;

import java.util.List;

public class BoolOrPattern {

  public final int startBlockId;
  public final int targetBlockId;
  private final List blockStatements;
  final PatternFinder owner;

  public BoolOrPattern(PatternFinder owner, int blockId, int targetBlockId) {
    this.owner = owner;
    this.startBlockId = blockId;
    this.targetBlockId = targetBlockId;
    blockStatements = ((BasicBlock) owner.graph.getBlock(blockId)).branches;
  }

  /**
   * True when some branch between the first and last branch to the target goes elsewhere. For
   * branch targets [5,7,5,5] and target 5, the range is 0..3 and index 1 interrupts it.
   */
  public boolean hasInterruptingJump() {
    int first = firstTargetIndex();
    int last = lastTargetIndex();
    for (int i = first; i <= last; i++) {
      Branch edge = (Branch) blockStatements.get(i);
      if (edge.getTarget() != targetBlockId) {
        return true;
      }
    }
    return false;
  }

  public int lastTargetIndex() {
    for (int i = blockStatements.size() - 1; i >= 0; i--) {
      if (((Branch) blockStatements.get(i)).getTarget() == targetBlockId) {
        return i;
      }
    }
    throw new RuntimeException();
  }

  public int firstTargetIndex() {
    for (int i = 0; i < blockStatements.size(); i++) {
      if (((Branch) blockStatements.get(i)).getTarget() == targetBlockId) {
        return i;
      }
    }
    throw new RuntimeException();
  }

  @Override
  public String toString() {
    return "GeneralBoolOr{" +
           "startBlockId=" + startBlockId +
           ", targetBlockId=" + targetBlockId +
           '}';
  }

  public int countTargetUses() {
    int uses = 0;
    for (Object o : blockStatements) {
      Branch edge = (Branch) o;
      if (edge.getTarget() == targetBlockId) {
        uses++;
      }
    }
    return uses;
  }

  /**
   * Scans back from the last target index to the first, so [5,7,5,5] gives 1. It throws when that
   * range holds only target branches.
   */
  public int lastNonTargetIndex() {
    int first = firstTargetIndex();
    for (int i = lastTargetIndex(); i >= first; i--) {
      if (((Branch) blockStatements.get(i)).getTarget() != targetBlockId) {
        return i;
      }
    }
    throw new RuntimeException();
  }
}
