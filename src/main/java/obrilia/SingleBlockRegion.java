package obrilia;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;

import lombok.SneakyThrows;

/**
 * Region made of exactly one basic block, so it is its own entry and exit.
 */
public class SingleBlockRegion extends Region {

   /**
    * The id of the block of the region.
    */
   private final int blockId;


   public SingleBlockRegion(SortedSet incomingEdges, ControlFlowGraph blockContainer, ControlFlowGraph regionContainer, int blockId) {
      super(incomingEdges, blockContainer, regionContainer);

      this.blockId = blockId;
   }

   public SingleBlockRegion(final int id, SortedSet incomingEdges, final ControlFlowGraph blockContainer, ControlFlowGraph regionContainer, int blockId) {
      super(id, incomingEdges, blockContainer, regionContainer);

      this.blockId = blockId;
   }

   @Override
   public SingleBlockRegion getExit() {
      return this;
   }

   @Override
   public SingleBlockRegion getEntry() {
      return this;
   }

   /**
    * Reorders the jumps of the block so that the jumps to the blocked targets come last.
    * If the exclusive phase is enabled, the jump to <tt>targetId</tt> is moved to the bottom.
    * @param targetId the target whose jump is moved to the bottom in the exclusive phase
    * @return <code>false</code> if a jump could not be moved and no jump was moved before
    */
   @SneakyThrows
   public boolean tryMoveJumpsDown(Set blockedIds, int targetId, boolean enableExclusivePhase) {
      assert targetId >= 0;

      BasicBlock block = this.getBlock();

      Set blockedIdsExt = new HashSet<>(blockedIds);
      if (enableExclusivePhase)
         blockedIdsExt.add(targetId);

      // reorder until all jumps to blocked targets come after the other jumps

      int loops = 0;
      boolean changed = false;
      while (true) {
         // Each pass moves one jump down by one slot, so the number of passes is bounded by about
         // half the square of the jump count.
         assert loops < (block.jumps.size() * block.jumps.size()) / 2 : "Too many loops " + loops;
         // The first jump to a blocked target, which must exist because the loop relies on there
         // being one.
         int exclusiveJumpIdx = indexOfJumpIn(block, 0, blockedIdsExt);
         assert exclusiveJumpIdx != -1;
         // The first unblocked jump after it; when none is left, all blocked jumps already sit at
         // the end.
         int nextJumpIdx = indexOfJumpNotIn(block, exclusiveJumpIdx, blockedIdsExt);

         if (nextJumpIdx == -1)
            break; // continue with basic checks

         // Merging the pair swaps the unblocked jump above the blocked one, moving the blocked one
         // down by one slot.
         boolean merged = BlockHelper.mergeRange(block, nextJumpIdx - 1, nextJumpIdx);

         // Failing before any change leaves the block as it was, so the caller can retry; failing
         // after a change leaves it half reordered, so it throws instead.
         if (!merged) {
            if (changed)
               throw new DecodeException("Can't move jump down but have one already moved");
            return false;
         }
         changed = true;

         loops++;
      }

      // move the jump to target to the bottom

      if (enableExclusivePhase) {
         int targetIndex = indexOfJumpTo(block, targetId);
         if (targetIndex == -1)
            throw new RuntimeException("There is no jump to block " + targetId + " in the jumps of block " + block.id);

         // The exclusive target must be the very last jump, behind the other blocked ones.
         int bottomIndex = block.jumps.size() - 1;
         if (targetIndex != bottomIndex) {
            boolean merged = BlockHelper.mergeRange(block, targetIndex, bottomIndex);

            if (!merged) {
               if (changed)
                  throw new DecodeException("Can't move jump down but have one already moved");
               return false;
            }
            changed = true;
         }
      }

      // move the jumps to the blocked targets into a new block

      boolean haveUnknownJumps = indexOfJumpNotIn(block, 0, blockedIdsExt) != -1;
      // Each blocked target is expected to have exactly one jump, so extra jumps show up as a
      // count above the blocked set size.
      boolean haveExtraJump = block.jumps.size() > blockedIdsExt.size();
      assert haveUnknownJumps == haveExtraJump
         : "x=" + indexOfJumpNotIn(block, 0, blockedIdsExt) + " y=" + block.jumps.size() + " z=" + blockedIdsExt.size();

      if (haveUnknownJumps) {
         // The blocked jumps move into a fresh block, and the original block then falls through to
         // it.
         final BasicBlock extraBlock = (BasicBlock) blockGraph.newBlock();

         while (true) {
            int idx = indexOfJumpIn(block, 0, blockedIdsExt);
            if (idx == -1)
               break;

            Branch jump = block.jumps.remove(idx);
            extraBlock.jumps.add(jump);
         }
         assert extraBlock.jumps.size() == blockedIdsExt.size();

         block.jumps.add(new Branch(null, extraBlock.id));

         // The graph was changed, so the exception makes the caller restart its analysis on the
         // new shape.
         throw new DecodeException("Extracted jumps from block " + block.id + " to newly created block " + extraBlock.id);
      }

      if (!enableExclusivePhase) {
         // Without the exclusive phase, the last two jumps are combined or checked so the final
         // pair is in order.
         assert block.jumps.size() >= 2;

         int jumpStart = block.jumps.size() - 2;
         if (block.jumps.get(jumpStart).getCondition().isNotNotEqual() || BlockHelper.mergeRange(block, jumpStart, jumpStart + 1)) {
            return true;
         }

         if (changed)
            throw new DecodeException("Can't move jump down but have one already moved");

         return false;
      }

      return true;
   }

   /**
    * Helper for callers that cannot handle a failed merge.
    */
   public static void moveJumpOrThrow(BasicBlock block, int indexA, int indexB) {
      boolean merged = BlockHelper.mergeRange(block, indexA, indexB);
      if (!merged)
         throw new RuntimeException("Return false and fix callers");
   }

   private int indexOfJumpNotIn(BasicBlock block, int fromIndex, Set blockedIdsExt) {
      for (int i = fromIndex; i < block.jumps.size(); i++) {
         Branch jump = block.jumps.get(i);
         if (!blockedIdsExt.contains(jump.getTarget()))
            return i;
      }
      return -1;
   }

   private static int indexOfJumpIn(BasicBlock block, int fromIndex, Set blockedIdsExt) {
      for (int i=fromIndex; i<block.jumps.size(); i++) {
         Branch jump = block.jumps.get(i);
         if (blockedIdsExt.contains(jump.getTarget()))
            return i;
      }
      return -1;
   }

   private int indexOfJumpTo(BasicBlock block, int targetId) {
      for (int i=0; i<block.jumps.size(); i++) {
         Branch jump = block.jumps.get(i);
         if (jump.getTarget() == targetId)
            return i;
      }
      return -1;
   }

   /**
    * Returns how many jumps were retargeted, so callers can check that each caller had exactly one
    * jump.
    */
   private int redirectJumpsIn(int oldTarget, int newTarget, BasicBlock block) {
      int count = 0;
      for (Branch jump : block.jumps) {
         if (jump.getTarget() == oldTarget) {
            jump.setTarget(newTarget);
            ++count;
         }
      }
      return count;
   }

   @SneakyThrows
   public void interceptCallers(Set discoveredCallers) {
      final BasicBlock block = getBlock();

      assert block.callers.containsAll(discoveredCallers)
         : "Block " + blockId + "; called " + block.callers + " should contain the blockIds " + discoveredCallers;

      // If only some callers were found, a new block is put between them and this block, so this
      // block's callers can match the discovered set.
      if (!block.callers.equals(discoveredCallers)) {
         BasicBlock newBlock = (BasicBlock) blockGraph.newBlock();
         newBlock.jumps.add(new Branch(null, blockId));

         // redirect jumps of other blocks

         for (int callerId : (Set<Integer>) discoveredCallers) {
            BasicBlock caller = (BasicBlock) blockGraph.getBlock(callerId);
            int count = redirectJumpsIn(blockId, newBlock.id, caller);

            // Each discovered caller is expected to jump to this block exactly once.
            assert count == 1;
         }

         // Thrown after the graph changed so the caller restarts its analysis.
         throw new DecodeException("Added new block " + newBlock.id + " intercepting calls for block " + blockId + " from blocks " + discoveredCallers);
      }
   }

   /**
    * Adds an unconditional jump to the target at the end of the block; the graph changed, so this
    * always ends with a DecodeException.
    */
   @SneakyThrows
   public void addJump(int targetId) {
      getBlock().jumps.add(new Branch(null, targetId));
      throw new DecodeException("Added jump from block " + blockId + " to block " + targetId);
   }

   @Override
   protected String describeFields() {
      return "blockId=" + blockId;
   }

   public int getBlockId() {
      return blockId;
   }

   @SneakyThrows
   public void extractAllButOneJump(int skippedId) {
      BasicBlock block = getBlock();
      BasicBlock extractBlock = splitLoopEntryJumps(blockGraph, block, skippedId);
      if (extractBlock != null)
         throw new DecodeException("Extracted all but one jumps of block " + block.id + " to new block " + extractBlock.id);
   }

   /**
    * Moves all jumps of a block except the jump to the specified skippedId into a new block.
    * @param blockGraph the block graph to change
    * @param block the start block
    * @param skippedId the target whose jump stays in the start block
    * @return the new block or <code>null</code> if no new block was created
    */
   public static BasicBlock splitLoopEntryJumps(ControlFlowGraph blockGraph, BasicBlock block, int skippedId) {
      // With two jumps, only the order matters: the skipped target is put first and no block is
      // created.
      assert block.jumps.size() > 1;

      if (block.jumps.size() == 2) {
         if (block.jumps.get(0).getTarget() != skippedId) {
            assert block.jumps.get(1).getTarget() == skippedId
               : "Expected a jump to the loop start block (block id=" + skippedId + ") either as the first or as the second jump of block " + block.id
               + " but the jumps are " + block.jumps;

            moveJumpOrThrow(block, 0, 1);
         }
         return null;
      }

      final BasicBlock newBlock;
      Set blockedIds = new HashSet<>();
      blockedIds.add(skippedId);

      // Moves the skipped jump up one slot at a time until it is first, then moves all the other
      // jumps into the new block.
      while (true) {
         int jumpIndex = indexOfJumpIn(block, 0, blockedIds);
         assert jumpIndex != -1;

         if (jumpIndex == 0) {
            newBlock = (BasicBlock) blockGraph.newBlock();

            int jumpCount = block.jumps.size();
            for (int i=1; i<jumpCount; i++) {
               Branch jump = block.jumps.get(i);
               newBlock.jumps.add(jump);
            }

            // Removes from index 1 so the skipped jump at index 0 stays.
            while (block.jumps.size() > 1)
               block.jumps.remove(1);

            block.jumps.add(new Branch(null, newBlock.id));
            break;
         }

         moveJumpOrThrow(block, jumpIndex - 1, jumpIndex);
      }

      return newBlock;
   }

   @Override
   public boolean isIncomplete() {
      // The region counts as incomplete while its block still has incoming edges.
      return !getBlock().incomingEdges.isEmpty();
   }

   @Override
   public boolean containsRegion(int regionId) {
      return regionId == blockId;
   }

   public BasicBlock getBlock() {
      return (BasicBlock) blockGraph.getBlock(blockId);
   }

   public void replaceJumpTarget(int oldTarget, int newTarget) {
      BasicBlock block = getBlock();
      for (Branch jump : block.jumps) {
         if (jump.getTarget() == oldTarget)
            jump.setTarget(newTarget);
      }
   }
}
