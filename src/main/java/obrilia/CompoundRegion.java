/*
 * Region built from other regions, named by their ids in the region graph. It records the ids of
 * its entry and exit member regions. Entry and exit lookups go through the region graph
 * recursively, ending at the SingleBlockRegion that the nested region finally returns.
 * containsRegion searches the member regions recursively.
 */
package obrilia;

import java.util.SortedSet;

public class CompoundRegion extends Region {

   private final int entryId;
   private final int exitId;
   /**
    * The ids of the member regions, looked up in the region graph by containsRegion.
    */
   private final SortedSet regions;

   public CompoundRegion(SortedSet incomingEdges, ControlFlowGraph blockContainer, ControlFlowGraph regionContainer, int entryId, int exitId, SortedSet regions) {
      super(incomingEdges, blockContainer, regionContainer);

      this.entryId = entryId;
      this.exitId = exitId;
      this.regions = regions;
   }

   public SortedSet<Integer> getRegions() {
      return regions;
   }

   @Override
   public SingleBlockRegion getEntry() {
      // If the entry member is itself compound, this recurses until a region returns a
      // SingleBlockRegion.
      return ((Region) regionGraph.getBlock(entryId)).getEntry();
   }

   @Override
   public SingleBlockRegion getExit() {
      // Resolved the same way as the entry, but through the exit member.
      return ((Region) regionGraph.getBlock(exitId)).getExit();
   }

   @Override
   protected String describeFields() {
      return String.format("entry=%d, exit=%d, regions=%s", entryId, exitId, regions);
   }

   @Override
   public boolean isIncomplete() {
      // A compound region always reports itself as incomplete.
      return true;
   }

   @Override
   public boolean containsRegion(int regionId) {
      // True as soon as any member region contains the id. Each member answers in its own way, and
      // a single-block member matches by its block id.
      for (int id : (SortedSet<Integer>) regions) {
         if (((Region) regionGraph.getBlock(id)).containsRegion(regionId))
            return true;
      }
      return false;
   }

   public int getEntryId() {
      return entryId;
   }

   public int getExitId() {
      return exitId;
   }
}
