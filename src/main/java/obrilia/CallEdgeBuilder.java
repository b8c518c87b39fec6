/*
 * Rebuilds the edge sets of every block in a ControlFlowGraph, starting from a single entry block.
 * computeEdges clears the graph's pair cache and each block's state and edges. It then walks
 * breadth-first from the entry, filling each reached block's incoming set from getDependencies.
 * Next, for every reached block, it adds that block's id to the outgoing set of each block it
 * lists. Finally it calls process on every block, reached or not, and blocks never reached keep
 * empty edge sets.
 */
package obrilia;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class CallEdgeBuilder {
    private final ControlFlowGraph graph;
    /**
     * Block id where the walk starts; the one-argument constructor takes the graph's entry id.
     */
    private final int entryBlock;

    public CallEdgeBuilder(ControlFlowGraph graph) {
        this(graph, graph.getEntryId());
    }

    public CallEdgeBuilder(ControlFlowGraph graph, int entryBlock) {
        this.graph = graph;
        assert entryBlock >= 0;

        this.entryBlock = entryBlock;
    }

    public void computeEdges() {
        this.graph.clearPairCache();
        SortedSet<Integer> connected = new TreeSet();
        SortedSet pending = new TreeSet();
        pending.add(this.entryBlock);
        assert this.graph.getBlock(this.entryBlock).isValid() : "The block " + this.entryBlock + " is not a valid entry block.";

        // Every block is reset and stripped of both edge sets before the walk, so edges from an
        // earlier run cannot survive.
        Iterator blockIterator = this.graph.getBlocks().iterator();

        while(blockIterator.hasNext()) {
            GraphNode block = (GraphNode)blockIterator.next();
            block.reset();
            this.clearEdges(block);
        }

        // Breadth-first walk from the entry block over the called blocks
        while(!pending.isEmpty()) {
            // Collects the ids found at this level that are not yet marked connected; they form
            // the next level. Example: entry 0 depending on 1 and 2 gives the levels {0}, then {1,
            // 2}.
            SortedSet<Integer> nextLevel = new TreeSet();
            Iterator pendingIterator = pending.iterator();

            while(pendingIterator.hasNext()) {
                int sourceId = (Integer)pendingIterator.next();
                GraphNode source = this.graph.getBlock(sourceId);
                this.refreshSuccessors(source);
                Iterator targetIterator = source.incoming.iterator();

                while(targetIterator.hasNext()) {
                    int targetBlockId = (Integer)targetIterator.next();
                    if (!connected.contains(targetBlockId)) {
                        nextLevel.add(targetBlockId);
                    }

                    assert this.graph.containsBlock(targetBlockId) : "Block L" + sourceId + " calls block L" + targetBlockId + " which isn't available";

                    assert this.graph.getBlock(targetBlockId).isReachable() : "Block L" + sourceId + " calls the included block L" + targetBlockId;
                }

                // A block counts as connected only after its incoming set has been refreshed, and
                // the back-edge pass below relies on that.
                connected.add(source.id);
            }

            pending = nextLevel;
        }

        blockIterator = this.graph.getBlocks().iterator();

        GraphNode block;
        while(blockIterator.hasNext()) {
            block = (GraphNode)blockIterator.next();
            if (connected.contains(block.id)) {
                this.addBackEdges(block);
            }
        }

        blockIterator = this.graph.getBlocks().iterator();

        while(blockIterator.hasNext()) {
            block = (GraphNode)blockIterator.next();
            block.process(this.graph);
        }

    }

    private void addBackEdges(GraphNode source) {
        Iterator targetIterator = source.incoming.iterator();

        while(targetIterator.hasNext()) {
            int targetBlockId = (Integer)targetIterator.next();
            GraphNode dep = this.graph.getBlock(targetBlockId);
            dep.outgoing.add(source.id);
        }

    }

    private void refreshSuccessors(GraphNode block) {
        block.incoming.clear();
        block.incoming.addAll(block.getDependencies());
    }

    private void clearEdges(GraphNode block) {
        block.outgoing.clear();
        block.incoming.clear();
    }
}
