/*
 * Turns a block graph into a graph with one single-block region per basic block. Regions are
 * numbered 0, 1, 2 in the order getBlocks returns the blocks. Call edges are computed on the block
 * graph before the conversion and again on the finished region graph.
 */
package obrilia;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Builds a region graph from a block graph.
 */
public class RegionGraphBuilder {
    private final ControlFlowGraph blocks;

    public RegionGraphBuilder(final ControlFlowGraph blocks) {
        this.blocks = blocks;
    }

    public ControlFlowGraph build() {
        new CallEdgeBuilder(blocks).computeEdges();
        final ControlFlowGraph regions = buildRegions();
        new CallEdgeBuilder(regions).computeEdges();
        return regions;
    }

    private ControlFlowGraph buildRegions() {
        final ControlFlowGraph regions = new PlaceholderRegionContainer(this);
        final Map blocksToRegions = new HashMap();
        // Default entry, replaced below when a block matches the block graph's entry id.
        regions.setEntryId(0);
        for (final BasicBlock block : (List<BasicBlock>) blocks.getBlocks()) {
            // The map's size before each put is the next free id, so blocks get region ids 0, 1, 2
            // in list order.
            final int id = blocksToRegions.size();
            blocksToRegions.put(block.id, id);
        }
        // A second pass is needed because successor block ids must already be mapped to region
        // ids.
        for (final BasicBlock block : (List<BasicBlock>) blocks.getBlocks()) {
            final SortedSet successors = new TreeSet();
            for (final Iterator entry = block.successors.iterator(); entry.hasNext(); ) {
                final Integer nextBlockId = (Integer) entry.next();
                successors.add(blocksToRegions.get(nextBlockId.intValue()));
            }
            final int blockId = ((Integer) blocksToRegions.get(block.id)).intValue();
            final Region region = new SingleBlockRegion(blockId, successors, regions, blocks, block.id);
            // If several blocks are exits, the last one seen sets the exit id.
            if (block.isExit()) {
                regions.setExitId(region.id);
            }
            if (blocks.getEntryId() == block.id) {
                regions.setEntryId(region.id);
            }
        }
        return regions;
    }
}
