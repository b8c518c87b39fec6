/*
 * Picks the cheapest block that PatternFinder reports for duplication and gives each of that
 * block's callers except the first its own copy. Candidates are ordered by DuplicationComparator's
 * cost estimate, and filterAllowed can then narrow them to an allowed id list. Each copy is a
 * fresh graph block holding copies of the source's statements and branches, and
 * BlockHelper.redirectJumps then points one caller at it. At most one block is duplicated per run,
 * and the return value tells the caller whether the graph changed.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class BlockDuplicator extends BaseTransform {
  private final int maxStatements;
  private final int maxSuccessors;
  /**
   * Null lets every candidate id through, while an empty list makes run return false before any
   * search.
   */
  private final List allowedBlocks;
  private final ProgramData owner;
  private static final DuplicationComparator ORDER = new DuplicationComparator();

  public BlockDuplicator(int maxStatements, int maxSuccessors, @Nullable List allowedBlocks, ProgramData owner) {
    this.maxStatements = maxStatements;
    this.maxSuccessors = maxSuccessors;
    this.allowedBlocks = allowedBlocks;
    this.owner = owner;
  }

  @Override
  public boolean run(ControlFlowGraph<? extends BasicBlock> graph) {
    if (maxStatements == 0
        || maxSuccessors == 0) {
      return false;
    }
    if (allowedBlocks != null && allowedBlocks.isEmpty()) {
      return false;
    }
    PatternFinder finder = new PatternFinder(graph, owner);
    List blocks = finder.findBlocksToDuplicate(maxStatements, maxSuccessors);
    // Start with min duplications
    blocks.sort(ORDER);
    // Filtering keeps the sorted order, so index 0 is still the cheapest allowed candidate.
    blocks = filterAllowed(blocks);
    if (blocks.isEmpty()) {
      return false;
    }
    DuplicationCandidate candidate = (DuplicationCandidate) blocks.get(0);
    BasicBlock source = graph.getBlock(candidate.blockId);

    // The iteration order of the source's outgoing entries decides which caller keeps the original
    // block.
    List duplicateSuccessors = new ArrayList(source.outgoing);
    assert duplicateSuccessors.size() > 1;
    // The first caller keeps the original block
    for (int i = 1; i < duplicateSuccessors.size(); i++) {
      int successor = (Integer) duplicateSuccessors.get(i);

      BasicBlock userBlock = graph.getBlock(successor);

      BasicBlock newBlock = graph.newBlock();
      for (Stmt statement : source.statements) {
        newBlock.statements.add(statement.copy());
      }
      for (Object obj : source.branches) {
        Branch edge = (Branch) obj;
        newBlock.branches.add(edge.copy());
      }

      // The assertion expects exactly one jump in that caller to have been repointed from the
      // source to the copy.
      int referencesPatched = BlockHelper.redirectJumps(candidate.blockId, newBlock.id, userBlock);
      assert referencesPatched == 1;

      log("duplicated L" + source.getId() + ", copy is L" + newBlock.getId() + " and patched the caller L" + successor);
    }
    return true;
  }

  private List filterAllowed(List blocks) {
    List filtered = new ArrayList();
    for (Object obj : blocks) {
      DuplicationCandidate candidate = (DuplicationCandidate) obj;
      if (allowedBlocks != null && !allowedBlocks.contains(candidate.blockId)) {
        continue;
      }
      filtered.add(candidate);
    }
    return filtered;
  }
}
