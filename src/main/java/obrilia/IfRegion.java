package obrilia;

import java.util.SortedSet;

/**
 * A head-controlled loop: a two-way SwitchRegion that tests once before a post-tested LoopRegion2
 * (the tail loop) and otherwise skips to its join region.
 */
public class IfRegion extends Region {
   private final int ifRegionId;
   private final int tailLoopId;

   public IfRegion(SortedSet outgoingEdges, ControlFlowGraph regionGraph, ControlFlowGraph blockGraph, int ifRegionId, int tailLoopId) {
      super(outgoingEdges, regionGraph, blockGraph);
      this.ifRegionId = ifRegionId;
      this.tailLoopId = tailLoopId;
   }

   public int getIfRegionId() {
      return ifRegionId;
   }

   public int getTailLoopId() {
      return tailLoopId;
   }

   private Region region(int id) {
      return (Region) regionGraph.getBlock(id);
   }

   @Override
   public SingleBlockRegion getEntry() {
      return region(ifRegionId).getEntry();
   }

   @Override
   public SingleBlockRegion getExit() {
      return region(ifRegionId).getExit();
   }

   @Override
   protected String describeFields() {
      return "if=" + ifRegionId + ", tailLoop=" + tailLoopId;
   }

   @Override
   public boolean isIncomplete() {
      return region(ifRegionId).isIncomplete() || region(tailLoopId).isIncomplete();
   }

   @Override
   public boolean containsRegion(int regionId) {
      return region(ifRegionId).containsRegion(regionId) || region(tailLoopId).containsRegion(regionId);
   }
}
