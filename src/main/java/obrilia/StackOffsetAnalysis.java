/*
 * Assigns a starting stack offset to blocks reachable from the entry and records the function's
 * frame size. computeStackOffsets first reduces each block to a StackOffsets summary, removing its
 * StackStmt statements along the way, then walks the graph from the entry at offset 0, passing
 * each block's end offset on to its successors. Offsets grow downward, so the frame size is the
 * lowest offset reached, zero or negative.
 */
package obrilia;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

import javax.annotation.Nonnull;

/**
 * Determines the local-frame size and which stack offset each block starts with.
 */
public class StackOffsetAnalysis {
   private static final Log log = Log.get(StackOffsetAnalysis.class);
   
   /**
    * Block id to starting offset; filled during the walk, then written into the blocks.
    */
   private final Map startOffsets = new HashMap();
   private final Map/*<Integer,StackOffsets>*/ blockOffsets = new HashMap();
   
   private final FlowGraph function;
   private final StackLayout offsetValidator;
   public StackOffsetAnalysis(@Nonnull FlowGraph function, @Nonnull StackLayout offsetValidator) {
      this.function = Objects.requireNonNull(function);
      this.offsetValidator = Objects.requireNonNull(offsetValidator);
   }
   public void computeStackOffsets() {
      // Runs before the walk; since summarizeBlock removes the StackStmts, a second call on the
      // same graph sees every delta as 0.
      for (BasicBlock2 block : (List<BasicBlock2>) function.getBlocks()) {
         StackOffsets offsets = summarizeBlock(block);
         blockOffsets.put(block.getId(), offsets);
      }

      
      Set visitedBlockIds = new HashSet();
      
      Set blocksToConsider = new HashSet();
      
      int funcEntryId = function.getEntryId();
      startOffsets.put(funcEntryId, 0);
      blocksToConsider.add(funcEntryId);
      int frameSize = 0;
      // Each block is processed at most once: it is queued only when neither visited nor queued,
      // and marked visited afterwards. Which queued block comes next follows HashSet order.
      while (!blocksToConsider.isEmpty()) {
         int currentId = ((Integer)blocksToConsider.iterator().next()).intValue();
         BasicBlock2 currentBlock = (BasicBlock2) function.getBlock(currentId);
         int startOffset = ((Integer)startOffsets.get(currentBlock.id)).intValue();
         StackOffsets currentOffsets = (StackOffsets) blockOffsets.get(currentBlock.id);
         int endOffset = startOffset + currentOffsets.delta;
         // E.g. an entry with delta -8 and minOffset -8 ends at -8 and sets frameSize to -8; a
         // successor starting at -8 with minOffset -4 lowers it to -12.
         frameSize = Math.min(frameSize, startOffset + currentOffsets.minOffset);
         for (Integer succId : (SortedSet<Integer>) currentBlock.successors) {
            if (startOffsets.containsKey(succId)) {
               if (((Integer)startOffsets.get(succId)).intValue() != endOffset) {
                  log.warn("Block " + succId + " is already known to have a starting stack offset of " + startOffsets.get(succId) + " but when called from " + currentBlock.id + " it has an offset of " + endOffset);
                  // On disagreement the lower offset is kept.
                  int newOffset = Math.min(((Integer)startOffsets.get(succId)).intValue(), endOffset);
                  startOffsets.put(succId, newOffset);
               }               
            } else {
               startOffsets.put(succId, endOffset);
            }
         }
         
         for (Integer succId : (SortedSet<Integer>) currentBlock.successors) {
            if (!visitedBlockIds.contains(succId) && !blocksToConsider.contains(succId)) {
               blocksToConsider.add(succId);
            }
         }
         
         blocksToConsider.remove(currentId);
         visitedBlockIds.add(currentId);
      }

      
      assert frameSize <= 0;
      
      // Only blocks reached from the entry get a start offset written.
      for (Map.Entry e : (Set<Map.Entry>)startOffsets.entrySet()) {
         ((BasicBlock2) function.getBlock(((Integer)e.getKey()).intValue())).setStartStackOffset(((Integer)e.getValue()).intValue());
      }
      
      function.setFrameSize(frameSize);
   }
   private StackOffsets summarizeBlock(BasicBlock2 block) {
      int min = 0;
      int delta = 0;
      // Both values start at 0 and min follows the lowest running delta; e.g. changes -4, -4, +8
      // give running values -4, -8, 0, so min is -8 and delta 0. min therefore never exceeds 0.
      for (Iterator it = block.instructions.iterator(); it.hasNext();) {
         Stmt stmt = (Stmt)it.next();
         if (stmt instanceof StackStmt) {
            delta += ((StackStmt)stmt).getChange();
            // Removing through the iterator avoids a ConcurrentModificationException.
            it.remove();
         }
         min = Math.min(min, delta);
      }
      assert offsetValidator.isEven(delta);	
      return new StackOffsets(min, delta);
   }
}
