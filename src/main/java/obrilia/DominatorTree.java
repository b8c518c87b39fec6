package obrilia;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * Computes dominator relationships between nodes in a control flow graph.
 *
 * <p>Dominators and post-dominators are computed by iterating set
 * intersections until a fixed point is reached; the immediate dominators and
 * post-dominators are then derived from those sets.
 */
public class DominatorTree {
  private static final Log LOG = Log.get(DominatorTree.class);
  private static final boolean VERBOSE = false;

  private final ControlFlowGraph cfg;
  private Map idom;
  private Map ipostdom;
  private final Set blockIds;
  private Map dominators;
  private Map postDominators;


  public DominatorTree(ControlFlowGraph g) {
    this.cfg = g;
    this.blockIds = collectBlockIds();
  }

  /**
   * Dominator sets must exist before computeImmediate reads them, and likewise for
   * post-dominators.
   */
  public void compute() {
    int entryId = cfg.getEntryId();
    dominators = computeDominators(entryId);
    idom = computeImmediate(blockIds, dominators, entryId);
    if (LOG.isDebugEnabled()) {
      for (Map.Entry entry : (Set<Map.Entry>)idom.entrySet()) {
      }
    }

    int exitId = cfg.getExitId();
    postDominators = computePostDominators(exitId);
    ipostdom = computeImmediate(blockIds, postDominators, exitId);
    if (LOG.isDebugEnabled()) {
      for (Map.Entry entry : (Set<Map.Entry>)ipostdom.entrySet()) {
      }
    }
  }

  /**
   * Starts every block at "dominated by all blocks" and the entry at {entry}, then shrinks by
   * intersection until nothing changes. Blocks with no path from the entry keep the full set.
   */
  private Map computeDominators(int entryId) {
    Map dominators = new HashMap();
    for (int bid : (Set<Integer>) blockIds) {
      Set doms = new TreeSet();
      doms.addAll(blockIds);
      dominators.put(bid, doms);
    }
    Set onlyEntry = new TreeSet();
    onlyEntry.add(entryId);
    dominators.put(entryId, onlyEntry);
    boolean changed;
    do {
      changed = false;
      // Iteration order over the TreeSet is ascending id. Any order reaches the same fixed point,
      // only the number of passes differs.
      for (int bid : (Set<Integer>) blockIds) {
        if (bid == entryId) {
          continue;
        }
        Set newDom = new TreeSet();
        newDom.addAll(blockIds);
        GraphNode node = cfg.getBlock(bid);
        for (int pred : (SortedSet<Integer>) node.outgoing) {
          // Note: gather predecessors, not successors.
          newDom = SetUtils.intersection(newDom, (Set)dominators.get(pred));
        }
        newDom.add(bid);
        if (!newDom.equals(dominators.get(bid))) {
          changed = true;
        }
        dominators.put(bid, newDom);
      }
    } while (changed);
    return dominators;
  }

  /**
   * Same fixed point as computeDominators, run on the reversed edges and seeded from the exit
   * block.
   */
  private Map computePostDominators(int exitId) {
    Map dominators = new HashMap();
    for (int bid : (Set<Integer>) blockIds) {
      Set doms = new TreeSet();
      doms.addAll(blockIds);
      dominators.put(bid, doms);
    }
    Set onlyExit= new TreeSet();
    onlyExit.add(exitId);
    dominators.put(exitId, onlyExit);
    boolean changed;
    do {
      changed = false;
      for (int bid : (Set<Integer>) blockIds) {
        if (bid == exitId) {
          continue;
        }
        Set newDom = new TreeSet();
        newDom.addAll(blockIds);
        GraphNode node = cfg.getBlock(bid);
        for (int succ : (SortedSet<Integer>) node.incoming) {
          newDom = SetUtils.intersection(newDom, (Set)dominators.get(succ));
        }
        newDom.add(bid);
        if (!newDom.equals(dominators.get(bid))) {
          changed = true;
        }
        dominators.put(bid, newDom);
      }
    } while (changed);
    return dominators;
  }

  // For each block, picks the strict dominator that is dominated by all the
  // block's other strict dominators.
  private Map computeImmediate(Set blockIds, Map domSets, int startId) {
    Map idom = new HashMap();
    for (int b : (Set<Integer>) blockIds) {
      if (b == startId) {
        continue;
      }
      Set set = new TreeSet();
      set.addAll((Collection)domSets.get(b));
      set.remove(b);
      choice : for (int choice : (Set<Integer>) set) {
        for (int other : (Set<Integer>) set) {
          if (choice == other) {
            continue;
          }
          if (!((Set)domSets.get(choice)).contains(other)) {
            continue choice;
          }
        }
        idom.put(b, choice);
        break;
      }
    }
    return idom;
  }

  private Set collectBlockIds() {
    Set s = new TreeSet();
    for (GraphNode b : (List<GraphNode>) cfg.getBlocks()) {
      s.add(b.id);
    }
    return s;
  }

  /**
   * Returns the immediate post-dominator of the block with the given id.
   */
  public int getIpostdom(int id) {
    // The state is dumped before throwing, to show which block lacks an immediate post-dominator.
    Integer i = (Integer)ipostdom.get(id);
    if (i == null) {
      dumpState(System.err);
      throw new RuntimeException("Could not find " + id);
    }
    return i;
  }

  private void dumpState(PrintStream out) {
    out.println("idom=" + idom);
    out.println("ipostdom=" + ipostdom);
    for (Map.Entry entry : (Set<Map.Entry>) dominators.entrySet()) {
      out.println("  dominatorsOf(" + entry.getKey() + ") = " +
          entry.getValue());
    }
    for (Map.Entry entry : (Set<Map.Entry>) postDominators.entrySet()) {
      out.println("  post-dominatorsOf(" + entry.getKey() + ") = " +
          entry.getValue());
    }
  }

  /**
   * Returns the immediate dominator of the block with the given id.
   */
  public int getIdom(int id) {
    Integer i = (Integer)idom.get(id);
    if (i == null) {
      throw new RuntimeException("Could not find " + id);
    }
    return i;
  }

  /**
   * Returns the set of nodes dominated by the nodeId passed.
   */
  public Set getDominated(int id) {
    Set s = new HashSet();
    for (int bid : (Set<Integer>) blockIds) {
      if (getDominators(bid).contains(id)) {
        s.add(bid);
      }
    }
    return s;
  }

  /**
   * Returns the set of nodes post-dominated by the nodeId passed.
   */
  public Set getPostDominated(int id) {
    Set s = new HashSet();
    for (int bid : (Set<Integer>) blockIds) {
      if (getPostDominators(bid).contains(id)) {
        s.add(bid);
      }
    }
    return s;
  }

  public Set getDominators(int id) {
    return (Set) dominators.get(id);
  }

  public Set getPostDominators(int id) {
    return (Set) postDominators.get(id);
  }

  /**
   * Finds a single-entry single-exit region between a header block and an end
   * block from the annotated CFG.
   * @return null if the region is irregular in any way
   */
  @Nullable public Set findRegion(int startId, int endId) {
    Set dominated = getDominated(startId);
    assert dominated.contains(endId);

    Set postdominated = getPostDominated(endId);
    assert postdominated.contains(startId);

    Set regionIds = SetUtils.intersection(dominated, postdominated);
    boolean r0 = regionIds.remove(startId);
    boolean r1 = regionIds.remove(endId);
    assert r0 && r1;

    // Each inner block must reach startId via idom links, and endId via ipostdom links, without
    // leaving the region.
    for (int regionId : (Set<Integer>) regionIds) {
      if (!walkIdomWithin(regionId, regionIds, startId)) {
        return null;
      }
      if (!walkIpostdomWithin(regionId, regionIds, endId)) {
        return null;
      }
    }

    if (regionIds.isEmpty()) {
      // With no blocks between them, start and end must form a straight single edge in the shown
      // direction sets.
      if (cfg.getBlock(startId).incoming.size() != 1 ||
          cfg.getBlock(endId).outgoing.size() != 1) {
        return null;
      }
    }

    // verify no outside edges come in except for the startId
    for (int predId : (SortedSet<Integer>) cfg.getBlock(endId).incoming) {
      if ((predId != startId) && !regionIds.contains(predId)) {
        return null;
      }
    }

    // TODO: verify no edges out except from elements in the set and the end
    // node.

    return regionIds;
  }

  private boolean walkIdomWithin(
      int regionId, Set regionIds, int startId) {
    int x = regionId;
    // The walk is bounded by the block count so that a cycle of idom links cannot loop forever.
    for (int kk = 0; kk < blockIds.size(); kk++) {
      x = getIdom(x);
      if (x == startId) {
        return true;
      }
      if (!regionIds.contains(x)) {
        return false;
      }
      // Reaching the entry without meeting startId means startId does not lie above this block.
      if (x == cfg.getEntryId()) {
        return false;
      }
    }
    // Should never happen - because we should have reached the entry node, or
    // we should have left the region first.
    return false;
  }

  private boolean walkIpostdomWithin(int regionId, Set regionIds, int endId) {
    int x = regionId;
    // The walk is bounded by the block count so that a cycle of ipostdom links cannot loop
    // forever.
    for (int kk = 0; kk < blockIds.size(); kk++) {
      x = getIpostdom(x);
      if (x == endId) {
        return true;
      }
      if (!regionIds.contains(x)) {
        return false;
      }
      if (x == cfg.getExitId()) {
        return false;
      }
    }
    // Should never happen - because we should have reached the exit node (or
    // a postdominator of the exit node), or we should have left the region
    // first.
    return false;
  }

  /**
   * Determines whether the range start..finish is on a dominator path of the
   * entryId passed. Here, "on a dominator path" means that if one traverses
   * the dominator tree by idom, you will hit start before reaching the entry
   * point, and you will encounter the finish id after hitting start but
   * before hitting entry.
   */
  public boolean isOnDominatorPath(int start, int finish, int entryId) {
    boolean sawFinish = false;
    int x = entryId;
    int entryPoint = cfg.getEntryId();
    // Climbs from entryId toward the root. finish must be seen at or before start. If start is
    // never found, getIdom throws once the entry is passed, unless assertions stop it first.
    for (;;) {
      if (x == finish) {
        sawFinish = true;
      }
      if (x == start) {
        return sawFinish;
      }
      assert x != entryPoint : "The start block does not dominate " + entryId;
      x = getIdom(x);
    }
  }
}
