/*
 * Runs a list of graph transforms until none of them changes the graph. Each pass tries them in
 * order, restarts after the first one that reports a change, and stops when a whole pass reports
 * none. Before and after each change it rebuilds call edges and checks that every block has
 * callers, is the entry, or is included. Passes are capped, and so is block growth. Subclasses can
 * observe progress through the two empty hooks.
 */
package obrilia;

public class FlowSimplifier {
  private final ControlFlowGraph<? extends BasicBlock> graph;

  private int loopCount;

  public FlowSimplifier(ControlFlowGraph<? extends BasicBlock> graph) {
    this.graph = graph;
  }

  public void simplify(BaseTransform... transforms) {
    verifyBlocksUsed();
    int initialCount = graph.getBlocks().size();
    loopCount = -1;
    while (true) {
      loopCount++;
      onIterationStart(loopCount);
      // The pass cap grows with the square of the starting block count: 5 blocks give max(100, 50)
      // = 100, and 10 blocks give 200.
      if (loopCount == Math.max(100, 2 * initialCount * initialCount)) {
        throw new RuntimeException("Too many control flow loops " + loopCount + " initial blocks " + initialCount);
      }
      // Blocks may grow to 2.5 times the starting count with a floor of 30, so 20 starting blocks
      // allow 50.
      if ((double) graph.getBlocks().size() > Math.max(30, 2.5 * initialCount)) {
        throw new RuntimeException("Too many blocks in control flow after " + loopCount + " loops; initial blocks " + initialCount + " current " + graph.getBlocks().size());
      }
      boolean success = runTransforms(transforms);
      if (success) {
        onTransformApplied(loopCount);
      } else {
        break;
      }
    }
    verifyBlocksUsed();
  }

  private boolean runTransforms(BaseTransform[] transforms) {
    verifyBlocksUsed();
    for (BaseTransform transform : transforms) {
      boolean success = transform.run(graph);
      if (success) {
        verifyBlocksUsed();
        return true;
      }
    }
    return false;
  }

  private void verifyBlocksUsed() {
    new CallEdgeBuilder(graph).computeEdges();
    for (BasicBlock block : graph.getBlocks()) {
      boolean isCalled = !block.outgoing.isEmpty();
      boolean isEntry = graph.getEntryId() == block.getId();
      if (!isCalled && !isEntry && !block.isIncluded()) {
        throw new RuntimeException("Block " + block.getId() + " is unused: called=" + block.outgoing + " isEntry=" + isEntry + " isIncluded=" + block.isIncluded());
      }
    }
  }

  protected void onIterationStart(int loopCount) {
  }

  protected void onTransformApplied(int loopCount) {
  }
}
