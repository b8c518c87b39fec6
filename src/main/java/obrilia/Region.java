/*
 * Common base for region nodes: each region owns its own sorted copy of outgoing edge ids, a
 * parent link, the region graph it lives in and the block graph its entry and exit blocks come
 * from. Subclasses supply the entry and exit SingleBlockRegions, the containment and completeness
 * tests and the describeFields text, while this class maps entry and exit to BasicBlocks and
 * builds toString from them.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class Region extends GraphNode {
   public Region parent;
   public final List extraItems;
   public final SortedSet outgoingEdges;
   protected final ControlFlowGraph regionGraph;
   protected final ControlFlowGraph blockGraph;

   protected Region(SortedSet outgoingEdges, ControlFlowGraph regionGraph, ControlFlowGraph blockGraph) {
      // Allocates a fresh id from regionGraph before the region registers under it.
      this(regionGraph.allocateBlockId(), outgoingEdges, regionGraph, blockGraph);
   }

   protected Region(int blockId, SortedSet outgoingEdges, ControlFlowGraph regionGraph, ControlFlowGraph blockGraph) {
      super(blockId);
      this.extraItems = new ArrayList();
      // The region is added to regionGraph here, before the regionGraph, blockGraph and
      // outgoingEdges fields are assigned.
      regionGraph.addBlock(this);
      this.regionGraph = regionGraph;
      this.blockGraph = blockGraph;
      this.outgoingEdges = new TreeSet(outgoingEdges);
   }

   @Override
   public void reset() {
   }

   @Override
   public void process(ControlFlowGraph controlFlowGraph) {
   }

   @Override
   public SortedSet getDependencies() {
      // Returns a fresh copy, so callers may change the result without touching the region.
      return new TreeSet(this.outgoingEdges);
   }

   public SortedSet getOutgoingEdges() {
      return new TreeSet(this.outgoingEdges);
   }

   public boolean isRoot() {
      // A null parent marks a top-level region; the if/else and unstructured-subset searches in
      // RegionStructureFinder scan only these.
      return this.parent == null;
   }

   public abstract SingleBlockRegion getEntry();

   public abstract SingleBlockRegion getExit();

   public BasicBlock getEntryBlock() {
      return (BasicBlock)this.blockGraph.getBlock(this.getEntry().getBlockId());
   }

   public BasicBlock getExitBlock() {
      return (BasicBlock)this.blockGraph.getBlock(this.getExit().getBlockId());
   }

   /**
    * Overwrites both the outgoing edge ids and the incoming set with the same ids.
    */
   public void resetEdges(SortedSet region) {
      this.outgoingEdges.clear();
      this.outgoingEdges.addAll(region);
      this.incoming.clear();
      this.incoming.addAll(region);
   }

   @Override
   public final String toString() {
      String p = this.parent == null ? "not-set" : String.valueOf(this.parent.id);
      return this.getClass().getSimpleName()
              + "{id="
              + this.id
              + ", calls="
              + this.incoming
              + ", called="
              + this.outgoing
              + ", outgoingEdges="
              + this.outgoingEdges
              + ", parent="
              + p
              + ", "
              + this.describeFields()
              + '}';
   }

   protected abstract String describeFields();

   public abstract boolean isIncomplete();

   /**
    * Whether the region is a loop whose condition is tested at its end.
    */
   public boolean isTailControlled() {
      return false;
   }

   @Override
   public void printBody(CodeWriter w, ControlFlowGraph out) {
      w.println(0, String.valueOf(this));
   }

   @Override
   public void printFooter(CodeWriter w, ControlFlowGraph out) {
   }

   public abstract boolean containsRegion(int i);
}
