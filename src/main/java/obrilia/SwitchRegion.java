package obrilia;

import java.util.Arrays;
import java.util.SortedSet;

/**
 * A multi-way branch: the start region ends in jumps, jump i leads to region
 * jumpIndexToRegionId[i] (the join region itself when that jump has no body), and all paths meet
 * again in the join region.
 */
public class SwitchRegion extends Region {
   private final int startRegionId;
   private final int joinRegionId;
   private final int[] jumpIndexToRegionId;

   public SwitchRegion(SortedSet outgoingEdges, ControlFlowGraph regionGraph, ControlFlowGraph blockGraph, int startRegionId, int joinRegionId, int[] jumpIndexToRegionId) {
      super(outgoingEdges, regionGraph, blockGraph);
      this.startRegionId = startRegionId;
      this.joinRegionId = joinRegionId;
      this.jumpIndexToRegionId = jumpIndexToRegionId;
   }

   public int getStartRegionId() {
      return startRegionId;
   }

   public int getJoinRegionId() {
      return joinRegionId;
   }

   public int[] getJumpIndexToRegionId() {
      return jumpIndexToRegionId;
   }

   private Region region(int id) {
      return (Region) regionGraph.getBlock(id);
   }

   @Override
   public SingleBlockRegion getEntry() {
      return region(startRegionId).getEntry();
   }

   @Override
   public SingleBlockRegion getExit() {
      return region(joinRegionId).getExit();
   }

   @Override
   protected String describeFields() {
      return "start=" + startRegionId + ", join=" + joinRegionId + ", jumps=" + Arrays.toString(jumpIndexToRegionId);
   }

   @Override
   public boolean isIncomplete() {
      if (region(startRegionId).isIncomplete() || region(joinRegionId).isIncomplete())
         return true;
      for (int id : jumpIndexToRegionId)
         if (region(id).isIncomplete())
            return true;
      return false;
   }

   @Override
   public boolean containsRegion(int regionId) {
      if (region(startRegionId).containsRegion(regionId) || region(joinRegionId).containsRegion(regionId))
         return true;
      for (int id : jumpIndexToRegionId)
         if (region(id).containsRegion(regionId))
            return true;
      return false;
   }
}
