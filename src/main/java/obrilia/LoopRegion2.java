/*
 * Represents a loop region and decides its test shape by scanning its body entries for the first
 * or last one that does more than fall through. Pre-tested and self-tested shapes come from the
 * first such entry, post-tested from the last; getRegionId, findBlock and the trimmed body all
 * build on that choice. Completeness and containment are answered by asking each referenced region
 * in regionGraph, and entry and exit come from the preloop and join regions.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A loop built from region ids in regionGraph; bodyRegions holds LoopItemFlow entries in loop order,
 * and every id field must name a Region in that graph.
 */
public class LoopRegion2 extends Region {
   private final List bodyRegions;
   private final int preloopRegionId;
   private final int hiddenLoopStartRegionId;
   private final int visibleLoopStartRegionId;
   private final int updateRegionId;
   private final int repeatRegionId;
   private final int joinRegionId;

   public LoopRegion2(
           SortedSet calls,
           ControlFlowGraph regionGraph,
           ControlFlowGraph blockGraph,
           List bodyRegions,
           int preloopRegionId,
           int hiddenLoopStartRegionId,
           int visibleLoopStartRegionId,
           int updateRegionId,
           int repeatRegionId,
           int joinRegionId) {
      super(calls, regionGraph, blockGraph);
      // An empty body would make both exit searches throw.
      assert !bodyRegions.isEmpty();
      this.bodyRegions = bodyRegions;
      this.preloopRegionId = preloopRegionId;
      this.hiddenLoopStartRegionId = hiddenLoopStartRegionId;
      this.visibleLoopStartRegionId = visibleLoopStartRegionId;
      this.updateRegionId = updateRegionId;
      this.repeatRegionId = repeatRegionId;
      this.joinRegionId = joinRegionId;
   }

   public boolean isPreTestedLoop() {
      if (!this.isRegionIncomplete(this.visibleLoopStartRegionId)) {
         LoopItemFlow firstExit = this.findFirstExit(new AtomicInteger());
         // Pre-tested means the first entry that does not simply fall through is a break with no
         // extra region, and its main region is complete.
         return firstExit.type == FlowKind.WITH_BREAK && firstExit.extraRegion == -1 && !this.isRegionIncomplete(firstExit.mainRegion);
      } else {
         return false;
      }
   }

   public boolean isSelfTestedLoop() {
      if (!this.isRegionIncomplete(this.visibleLoopStartRegionId)) {
         LoopItemFlow firstExit = this.findFirstExit(new AtomicInteger());
         // Differs from the pre-tested test only at the end: the break's main region must be a
         // single block holding nothing but special statements.
         return firstExit.type == FlowKind.WITH_BREAK
                 && firstExit.extraRegion == -1
                 && this.isPureLoopBody(firstExit.mainRegion);
      } else {
         return false;
      }
   }

   public boolean isPostTestedLoop() {
      // Unlike the two tests above, this one does not look at the visible start region.
      LoopItemFlow lastExit = this.findLastExit(new AtomicInteger());
      return lastExit.type == FlowKind.WITH_BREAK && lastExit.extraRegion == -1 && !this.isRegionIncomplete(lastExit.mainRegion);
   }

   public int getRegionId(boolean reverse) {
      // Pre-tested wins; self-tested is only considered when reverse is true, and post-tested is
      // the fallback. A loop fitting none of them makes this throw.
      if (this.isPreTestedLoop() || reverse && this.isSelfTestedLoop()) {
         LoopItemFlow firstExit = this.findFirstExit(new AtomicInteger());
         return firstExit.mainRegion;
      } else if (this.isPostTestedLoop()) {
         LoopItemFlow lastExit = this.findLastExit(new AtomicInteger());
         return lastExit.mainRegion;
      } else {
         throw new RuntimeException("Can not get the region id of the control.");
      }
   }

   public BasicBlock getHeaderBlock() {
      // Passes false, so for a loop that is only self-tested getRegionId throws unless the loop is
      // also post-tested.
      return this.findBlock(false);
   }

   public BasicBlock findBlock(boolean preTest) {
      Region region = (Region)this.regionGraph.getBlock(this.getRegionId(preTest));
      // The control block is the exit block of the chosen region and must end in exactly two
      // branches.
      BasicBlock entryBlock = region.getExitBlock();
      assert entryBlock.branches.size() == 2;
      return entryBlock;
   }

   public int countPreLoopRegions() {
      // The counter, not the returned entry, is the result: the number of fall-through entries
      // passed over before the first exit.
      AtomicInteger ai = new AtomicInteger();
      this.findFirstExit(ai);
      return ai.get();
   }

   public int countPostLoopRegions() {
      AtomicInteger ai = new AtomicInteger();
      this.findLastExit(ai);
      return ai.get();
   }

   public List getTrimmedBodyRegions() {
      if (this.isPreTestedLoop()) {
         // Drops the passed-over entries and the exit entry; for complete entries [N, N, B, X, Y]
         // where only B breaks, the count is 2 and the result is subList(3, 5) = [X, Y].
         return this.bodyRegions.subList(this.countPreLoopRegions() + 1, this.bodyRegions.size());
      } else {
         // Post-tested keeps what lies before the last exit: reversed [A, B, C, D, E] with D and E
         // falling through gives count 2 and exit C, so subList(0, 5 - 2 - 1) = [A, B]. Both
         // results are views of bodyRegions.
         return this.isPostTestedLoop() ? this.bodyRegions.subList(0, this.bodyRegions.size() - this.countPostLoopRegions() - 1) : this.bodyRegions;
      }
   }

   private LoopItemFlow findFirstExit(AtomicInteger out) {
      Iterator iterator = this.bodyRegions.iterator();

      LoopItemFlow item;
      // Stops at the first entry whose main region is incomplete, whatever its type, or whose type
      // is not NORMAL_FLOW_TO_NEXT; it throws when no entry stops it, including for an empty body.
      do {
         if (!iterator.hasNext()) {
            throw new RuntimeException();
         }

         item = (LoopItemFlow)iterator.next();
         // skipped normal-flow regions are counted in out
      } while(!this.isRegionIncomplete(item.mainRegion) && item.type == FlowKind.NORMAL_FLOW_TO_NEXT && out.incrementAndGet() > 0);

      return item;
   }

   private LoopItemFlow findLastExit(AtomicInteger out) {
      // Reverses a copy so bodyRegions keeps its loop order; the scan then mirrors findFirstExit
      // from the end.
      List bodyRegions = new ArrayList(this.bodyRegions);
      Collections.reverse(bodyRegions);
      Iterator iterator = bodyRegions.iterator();

      LoopItemFlow item;
      do {
         if (!iterator.hasNext()) {
            throw new RuntimeException();
         }

         item = (LoopItemFlow)iterator.next();
         // skipped normal-flow regions are counted in out
      } while(!this.isRegionIncomplete(item.mainRegion) && item.type == FlowKind.NORMAL_FLOW_TO_NEXT && out.incrementAndGet() > 0);

      return item;
   }

   @Override
   public SingleBlockRegion getEntry() {
      // Entry comes from the preloop region and exit from the join region, each taken from that
      // region's own entry or exit.
      Region region = (Region)this.regionGraph.getBlock(this.preloopRegionId);
      return region.getEntry();
   }

   @Override
   public SingleBlockRegion getExit() {
      Region region = (Region)this.regionGraph.getBlock(this.joinRegionId);
      return region.getExit();
   }

   @Override
   public String describeFields() {
      return "bodyRegions="
              + this.bodyRegions
              + ", preloopRegionId="
              + this.preloopRegionId
              + ", hiddenLoopStartRegionId="
              + this.hiddenLoopStartRegionId
              + ", visibleLoopStartRegionId="
              + this.visibleLoopStartRegionId
              + ", updateRegionId="
              + this.updateRegionId
              + ", repeatRegionId="
              + this.repeatRegionId
              + ", joinRegionId="
              + this.joinRegionId;
   }

   @Override
   public boolean isTailControlled() {
      return this.isPostTestedLoop();
   }

   @Override
   public boolean isIncomplete() {
      // repeatRegionId is part of this check, as containsRegion also looks at it.
      return this.isRegionIncomplete(this.preloopRegionId)
              || this.isRegionIncomplete(this.hiddenLoopStartRegionId)
              || this.isRegionIncomplete(this.visibleLoopStartRegionId)
              || this.isRegionIncomplete(this.updateRegionId)
              || this.isRegionIncomplete(this.repeatRegionId)
              || this.isRegionIncomplete(this.joinRegionId)
              || this.hasIncompleteBody();
   }

   @Override
   public boolean containsRegion(int regionId) {
      // Checks the six fixed regions first, then each body entry; every region is asked its own
      // containsRegion.
      if (((Region)this.regionGraph.getBlock(this.preloopRegionId)).containsRegion(regionId)) {
         return true;
      } else if (((Region)this.regionGraph.getBlock(this.hiddenLoopStartRegionId)).containsRegion(regionId)) {
         return true;
      } else if (((Region)this.regionGraph.getBlock(this.visibleLoopStartRegionId)).containsRegion(regionId)) {
         return true;
      } else if (((Region)this.regionGraph.getBlock(this.updateRegionId)).containsRegion(regionId)) {
         return true;
      } else if (((Region)this.regionGraph.getBlock(this.repeatRegionId)).containsRegion(regionId)) {
         return true;
      } else if (((Region)this.regionGraph.getBlock(this.joinRegionId)).containsRegion(regionId)) {
         return true;
      } else {
         Iterator iterator = this.bodyRegions.iterator();

         LoopItemFlow item;
         // Keeps going while neither the main region nor a present extra region contains regionId;
         // -1 marks no extra region.
         do {
            if (!iterator.hasNext()) {
               return false;
            }

            item = (LoopItemFlow)iterator.next();
         } while(!((Region)this.regionGraph.getBlock(item.mainRegion)).containsRegion(regionId) && (item.extraRegion == -1 || !((Region)this.regionGraph.getBlock(item.extraRegion)).containsRegion(regionId)));

         return true;
      }
   }

   private boolean hasIncompleteBody() {
      Iterator iterator = this.bodyRegions.iterator();

      LoopItemFlow item;
      // Same scan shape as the body search in containsRegion, true at the first entry whose main
      // or present extra region is incomplete; an empty body counts as complete.
      do {
         if (!iterator.hasNext()) {
            return false;
         }

         item = (LoopItemFlow)iterator.next();
      } while(!this.isRegionIncomplete(item.mainRegion) && (item.extraRegion == -1 || !this.isRegionIncomplete(item.extraRegion)));

      return true;
   }

   public List getBodyRegions() {
      return this.bodyRegions;
   }

   public int getPreloopRegionId() {
      return this.preloopRegionId;
   }

   public int getHiddenLoopStartId() {
      return this.hiddenLoopStartRegionId;
   }

   public int getVisibleLoopStartId() {
      return this.visibleLoopStartRegionId;
   }

   public int getUpdateRegionId() {
      return this.updateRegionId;
   }

   public int getRepeatRegionId() {
      return this.repeatRegionId;
   }

   public int getJoinRegionId() {
      return this.joinRegionId;
   }

   private boolean isRegionIncomplete(int regionId) {
      return ((Region)this.regionGraph.getBlock(regionId)).isIncomplete();
   }

   private boolean isPureLoopBody(int regionId) {
      Region region = (Region)this.regionGraph.getBlock(regionId);
      // Only a SingleBlockRegion can qualify, and only if every statement reports isSpecial, so an
      // empty block qualifies too.
      if (region instanceof SingleBlockRegion) {
         BasicBlock block = ((SingleBlockRegion)region).getBlock();
         Iterator iterator = block.statements.iterator();

         while(iterator.hasNext()) {
            Stmt s = (Stmt)iterator.next();
            if (!s.isSpecial()) {
               return false;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns the same value as getHiddenLoopStartId.
    */
   public int getHiddenStartRegionId() {
      return this.hiddenLoopStartRegionId;
   }

   /**
    * Returns the same value as getRepeatRegionId.
    */
   public int getRepeatId() {
      return this.repeatRegionId;
   }
}
