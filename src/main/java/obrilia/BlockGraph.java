package obrilia;

/**
 * The asm blocks that a BlockSplitter splits from the lines of a function.
 */
public class BlockGraph extends ControlFlowGraph {
    final BlockSplitter owner;

    public BlockGraph(BlockSplitter owner) {
        this.owner = owner;
    }

    @Override
    protected GraphNode createBlock(int id) {
        return new Block(id);
    }
}
