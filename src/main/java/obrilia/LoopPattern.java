/*
 * Analyses one set of block ids that form a cycle and classifies its shape as a LoopType2. The
 * constructor records, for each chain block, which neighbour ids lie outside the chain.
 * classifyLoop then uses those four sets, plus an ordered walk of the chain from buildChainFrom,
 * to pick the type. Equality and hashing use only the chain, so PatternFinder can drop repeats of
 * the same block set.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

public class LoopPattern {

  public final SortedSet chain;

  private LoopType2 loopType;

  public final SortedSet blocksWithIncoming;
  public final SortedSet blocksWithOutgoing;
  public final SortedSet incomingSources;
  public final SortedSet outgoingTargets;
  final PatternFinder owner;

  public LoopPattern(PatternFinder owner, SortedSet chain) {
    this.owner = owner;
    this.blocksWithIncoming = new TreeSet();
    this.blocksWithOutgoing = new TreeSet();
    this.incomingSources = new TreeSet();
    this.outgoingTargets = new TreeSet();

    this.chain = chain;
    analyzeBlocks();
  }

  /**
   * Ids in a block's incoming set that lie outside the chain go to outgoingTargets, with the block
   * added to blocksWithOutgoing. Outside ids in its outgoing set go to incomingSources, with the
   * block added to blocksWithIncoming.
   */
  private void analyzeBlocks() {
    for (Object obj : chain) {
      int blockId = (Integer) obj;
      BasicBlock block = owner.graph.getBlock(blockId);
      for (Object obj2 : block.incoming) {
        int incomingId = (Integer) obj2;
        if (chain.contains(incomingId)) {
          continue;
        }
        blocksWithOutgoing.add(block.id);
        outgoingTargets.add(incomingId);
      }
      SortedSet incomingBlocks = new TreeSet(block.outgoing);
      // The entry block is also entered from outside the graph
      if (blockId == owner.graph.getEntryId()) {
        // Adding EXIT_BLOCK_ID places the entry block in blocksWithIncoming unless that id is
        // itself in the chain.
        incomingBlocks.add(PatternFinder.EXIT_BLOCK_ID);
      }
      for (Object obj2 : incomingBlocks) {
        int outgoingId = (int) obj2;
        if (chain.contains(outgoingId)) {
          continue;
        }
        blocksWithIncoming.add(block.id);
        incomingSources.add(outgoingId);
      }
    }
    loopType = classifyLoop();
  }

  @Override
  public String toString() {
    return "GeneralLoop{" +
           "chain=" + chain +
           ", loopType=" + loopType +
           ", blocksWithIncoming=" + blocksWithIncoming +
           ", blocksWithOutgoing=" + blocksWithOutgoing +
           ", incomingSources=" + incomingSources +
           ", outgoingTargets=" + outgoingTargets +
           '}';
  }

  public LoopType2 getLoopType() {
    return loopType;
  }

  /**
   * Checks run in a fixed order and the first match wins: no exits, a failed chain walk, more than
   * one entry block, several exit targets in a chain of two or more blocks, then the single-exit
   * shapes. Anything left is Linear.
   */
  private LoopType2 classifyLoop() {
    if (blocksWithOutgoing.isEmpty()) {
      return LoopType2.InfiniteLoop;
    }
    List orderedChain = buildChainFrom((Integer) blocksWithIncoming.first());
    if (orderedChain == null) {
      return LoopType2.JumpsInChain;
    }
    if (blocksWithIncoming.size() != 1) {
      return LoopType2.MultipleEntryBlocks;
    }
    if (outgoingTargets.size() != 1
        && chain.size() > 1) {
      if (hasMultiExitBlock()) {
        return LoopType2.MultipleExitTargetsInOneBlock;
      }
      return LoopType2.MultipleExitTargets;
    }
    // With one exit block, exiting at the end of the ordered chain gives TailControlled, and
    // exiting from the entry block while it holds no statements gives HeadControlled.
    if (blocksWithOutgoing.size() == 1) {
      int lastBlockId = (int) orderedChain.get(orderedChain.size() - 1);
      if ((Integer) blocksWithOutgoing.first() == lastBlockId) {
        return LoopType2.TailControlled;
      }
      if (((Integer) blocksWithOutgoing.first()).intValue() == ((Integer) blocksWithIncoming.first()).intValue()
          && !hasStatements((Integer) blocksWithIncoming.first())) {
        return LoopType2.HeadControlled;
      }
    }
    return LoopType2.Linear;
  }

  /**
   * True when a single chain block branches to two or more distinct exit targets.
   */
  private boolean hasMultiExitBlock() {
    for (Object obj : chain) {
      int blockId = (Integer) obj;
      Set targets = new HashSet();
      for (Object branchObj : ((BasicBlock) owner.graph.getBlock(blockId)).branches) {
        Branch branch = (Branch) branchObj;
        int target = branch.getTarget();
        if (outgoingTargets.contains(target)) {
          targets.add(target);
        }
      }
      if (targets.size() > 1) {
        return true;
      }
    }
    return false;
  }

  private boolean hasStatements(int blockId) {
    return !((BasicBlock) owner.graph.getBlock(blockId)).statements.isEmpty();
  }

  public List getOrderedChain() {
    assert blocksWithIncoming.size() == 1;
    return buildChainFrom((Integer) blocksWithIncoming.first());
  }

  /**
   * Walks the chain from entryPoint, following each block's single in-chain branch that does not
   * return to entryPoint; a second such branch gives null. A block with no such branch must branch
   * to entryPoint, and so must the last block listed, otherwise the result is null. For chain
   * {3,4,5} with 3->4, 4->5, 5->3 and entry 3, the result is [3,4,5]; if 3 also branched to 5, the
   * result would be null.
   */
  @Nullable
  public List buildChainFrom(int entryPoint) {
    List chainBlocks = new ArrayList();
    int blockId = entryPoint;
    while (chainBlocks.size() != chain.size()) {
      assert !chainBlocks.contains(blockId);
      chainBlocks.add(blockId);
      int nextId = -1;
      BasicBlock block = owner.graph.getBlock(blockId);
      boolean canTerminate = false;
      for (Object branchObj : block.branches) {
        Branch branch = (Branch) branchObj;
        int target = branch.getTarget();
        if (target == entryPoint) {
          canTerminate = true;
          continue;
        }
        if (chain.contains(target)) {
          if (nextId == -1) {
            nextId = target;
          } else {
            // Multiple in-chain targets
            return null;
          }
        }
      }
      if (nextId == -1) {
        // It is allowed to not have any targets
        assert canTerminate;
        nextId = entryPoint;
      }
      if (chainBlocks.size() == chain.size()
          && !canTerminate) {
        return null;
      }

      blockId = nextId;
    }
    return chainBlocks;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    LoopPattern loop = (LoopPattern) obj;
    return chain != null ? chain.equals(loop.chain) : loop.chain == null;
  }

  @Override
  public int hashCode() {
    return chain != null ? chain.hashCode() : 0;
  }
}
