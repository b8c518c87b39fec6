/*
 * Describes a start block whose branches fan out to a set of if blocks that all lead on to one
 * join block, and classifies each of the start block's branches against them.
 * PatternFinder.addIfElse builds it from the start block's branch list. The index helpers scan
 * that list and return -1 when nothing matches. isDegenerate decides whether the branch layout is
 * one the helpers expect, and startsUnrelated and countLeadingUnrelated assert that it is not.
 */
package obrilia;

import java.util.List;
import java.util.Set;

public class IfElsePattern {
  public final int startBlockId;
  public final int joinBlockId;
  public final Set ifBlocks;
  private final List statements;
  final PatternFinder owner;

  public IfElsePattern(PatternFinder owner, int blockId, int joinBlockId, Set ifBlocks) {
    this.owner = owner;
    this.startBlockId = blockId;
    this.joinBlockId = joinBlockId;
    this.ifBlocks = ifBlocks;
    assert (!ifBlocks.isEmpty());
    assert (blockId != joinBlockId);
    // The start id -42 leaves statements null and skips the join check, so only the id fields and
    // ifBlocks are set.
    if (blockId == -42) {
      statements = null;
    } else {
      statements = ((BasicBlock) owner.graph.getBlock(blockId)).branches;
      // Either the start block also branches straight to the join, or at least two if blocks share
      // that join.
      assert (hasJoinReferences() || ifBlocks.size() >= 2) : this;
    }
  }

  public boolean hasJoinReferences() {
    return countJoinRefs() > 0;
  }

  public int countJoinRefs() {
    int matches = 0;
    for (Object obj : statements) {
      Branch branch = (Branch) obj;
      if (branch.getTarget() == joinBlockId) {
        matches++;
      }
    }
    return matches;
  }

  public EdgeKind classifyEdge(int edgeIndex) {
    Branch branch = (Branch) statements.get(edgeIndex);
    int target = branch.getTarget();
    if (ifBlocks.contains(target)) {
      return EdgeKind.ifJump;
    } else if (target == joinBlockId) {
      return EdgeKind.fallThrough;
    } else {
      return EdgeKind.unrelated;
    }
  }

  /**
   * A single direct join branch must be the last or second-to-last branch. For targets [if, join,
   * if, if], the join sits at index 1 of 4, so the pattern is degenerate.
   */
  public boolean isDegenerate() {
    if (countJoinRefs() > 1) {
      // More than one branch into the join makes the pattern degenerate.
      return true;
    }
    if (hasUnrelatedGap()) {
      return true;
    }
    boolean fallthrough = hasJoinReferences() && fallsIntoJoin();
    return hasJoinReferences() && !fallthrough;
  }

  public boolean fallsIntoJoin() {
    return classifyEdge(statements.size() - 1) == EdgeKind.fallThrough
        || classifyEdge(statements.size() - 2) == EdgeKind.fallThrough;
  }

  public boolean lastFallsThrough() {
    return classifyEdge(statements.size() - 1) == EdgeKind.fallThrough;
  }

  /**
   * Unrelated branches may only come before the first related one, so [other, if, join] passes and
   * [if, other, join] does not.
   */
  private boolean hasUnrelatedGap() {
    boolean relevantEdgeSeen = false;
    for (int i = 0; i < statements.size(); i++) {
      EdgeKind edgeKind = classifyEdge(i);
      if (edgeKind == EdgeKind.unrelated) {
        if (relevantEdgeSeen) {
          return true;
        }
      } else {
        relevantEdgeSeen = true;
      }
    }
    return false;
  }


  @Override
  public String toString() {
    return "GeneralIfElse{" +
           "startBlockId=" + startBlockId +
           ", joinBlockId=" + joinBlockId +
           ", ifBlocks=" + ifBlocks +
           '}';
  }

  public boolean startsUnrelated() {
    assert (!isDegenerate());
    return classifyEdge(0) == EdgeKind.unrelated;
  }

  public int countLeadingUnrelated() {
    assert (!isDegenerate());
    int count = 0;
    while (classifyEdge(count) == EdgeKind.unrelated) {
      count++;
    }
    return count;
  }

  public int firstFallThroughIndex() {
    for (int i = 0; i < statements.size(); i++) {
      EdgeKind edgeKind = classifyEdge(i);
      if (edgeKind == EdgeKind.fallThrough) {
        return i;
      }
    }
    return -1;
  }

  public int nextRelatedIndex(int fromIndex) {
    for (int i = fromIndex; i < statements.size(); i++) {
      EdgeKind edgeKind = classifyEdge(i);
      if (edgeKind != EdgeKind.unrelated) {
        return i;
      }
    }
    return -1;
  }

  public int nextUnrelatedIndex(int fromIndex) {
    for (int i = fromIndex; i < statements.size(); i++) {
      EdgeKind edgeKind = classifyEdge(i);
      if (edgeKind == EdgeKind.unrelated) {
        return i;
      }
    }
    return -1;
  }
}
