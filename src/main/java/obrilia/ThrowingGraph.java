package obrilia;

// Graph that only holds existing regions; it cannot create new blocks.
class ThrowingGraph extends ControlFlowGraph {
   final RegionStructureFinder owner;

   ThrowingGraph(RegionStructureFinder finder) {
      this.owner = finder;
   }

   protected Region lookupBlock(int id) {
      throw new UnsupportedOperationException();
   }

   @Override
   protected GraphNode createBlock(int id) {
      return this.lookupBlock(id);
   }
}
