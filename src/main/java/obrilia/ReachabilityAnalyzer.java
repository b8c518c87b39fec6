/*
 * Computes, for every block of the graph, the blocks reachable by repeatedly following its
 * incoming links and those reachable by following its outgoing links, each as a BitSet of block
 * ids, and packs both maps into a DataFlowSets.
 */
package obrilia;

import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Given a control flow graph (CFG) which represents a procedure, uses DataFlowSets
 * to calculate reachability.
 */
public class ReachabilityAnalyzer {
  private final ControlFlowGraph graph;

  public ReachabilityAnalyzer(ControlFlowGraph graph) {
    this.graph = graph;
  }

  public DataFlowSets computeReachability() {
    // Both maps are keyed by block id, and each block gets two independent closures.
    Map succ = new HashMap();
    Map pred = new HashMap();

    for (GraphNode block : (List<GraphNode>) graph.getBlocks()) {
      succ.put(block.id, transitiveSuccessors(block));
      pred.put(block.id, transitivePredecessors(block));
    }
    return new DataFlowSets(succ, pred);
  }

  private BitSet transitiveSuccessors(GraphNode block) {
    BitSet closure = new BitSet();
    BitSet prev = new BitSet();
    prev.set(block.id);

    // Frontier expansion: prev holds the blocks found in the last round, and only ids not yet in
    // closure join the next frontier, so cycles end. The start block is in closure only if a cycle
    // leads back to it.
    do {
      BitSet now = new BitSet();
      for (int j = prev.nextSetBit(0); j >= 0; j = prev.nextSetBit(j+1)) {
        GraphNode c = graph.getBlock(j);
        for (int next : (SortedSet<Integer>) c.incoming) {
          // Rejects a link to an id the graph does not contain, naming the block and its incoming
          // set.
          if (!graph.containsBlock(next)) {
            throw new RuntimeException("Block with id " + c.id +
                " claims to call " + next + " in " + c.incoming + " but " +
                "this block is unknown.");
          }
          if (!closure.get(next)) {
            now.set(next);
            closure.set(next);
          }
        }
      }
      prev = now;
    } while (prev.cardinality() != 0);

    return closure;
  }

  private BitSet transitivePredecessors(GraphNode block) {
    BitSet closure = new BitSet();
    BitSet prev = new BitSet();
    prev.set(block.id);

    // Same frontier loop as transitiveSuccessors but over outgoing sets; an unknown id here throws
    // without a message.
    do {
      BitSet now = new BitSet();
      for (int j = prev.nextSetBit(0); j >= 0; j = prev.nextSetBit(j+1)) {
        GraphNode c = graph.getBlock(j);
        for (int next : (SortedSet<Integer>) c.outgoing) {
          if (!graph.containsBlock(next)) {
            throw new RuntimeException();
          }
          if (!closure.get(next)) {
            now.set(next);
            closure.set(next);
          }

        }
      }
      prev = now;
    } while (prev.cardinality() != 0);

    return closure;
  }
}
