/*
 * Keeps a graph's blocks in a sorted set, for ordered iteration and dumps, and in a map from id,
 * for lookup; addBlock and removeBlockById update both together. allocateBlockId hands out new
 * ids, and newBlock combines it with the subclass's createBlock and with addBlock. Entry and exit
 * ids are plain fields. getBlocksBetween answers "which blocks lie between" from precomputed
 * DataFlowSets and caches the answer per id pair. The dump methods render every block into a
 * buffer and then print it in one go.
 */
package obrilia;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * A graph of blocks or regions (B) known by id.
 */
public abstract class ControlFlowGraph<B extends GraphNode>
{
    private static final Log log = Log.get(ControlFlowGraph.class);

    /**
     * Without a comparator the TreeSet orders the blocks by their natural ordering, which is also
     * the order of getBlocks and of the dumps.
     */
    private final SortedSet blocks = new TreeSet();
    private final Map blocksById = new HashMap();
    /**
     * Highest id ever added; removal does not lower it, so ids of removed blocks are not handed
     * out again.
     */
    private int maxBlockId = -1;
    /**
     * Maps an IntPair to the cached answer, including null for unreachable pairs, which is why
     * lookups use containsKey; nothing clears it when blocks change except clearPairCache.
     */
    private final Map pairCache = new HashMap();

    private int entryId;
    /**
     * -1 means unset: getExitId then throws, while getExitIdIfSet returns -1.
     */
    private int exitId = -1;
    /**
     * Id handed out by allocateBlockId and not yet added; addBlock resets it to -1, so two
     * allocations without an addBlock between them trip the assertion.
     */
    private int pendingBlockId = -1;

    public B getEntryBlock()
    {
        return getBlock(getEntryId());
    }

    public B getExitBlock()
    {
        return getBlock(getExitId());
    }

    public B getBlock(int id)
    {
        B block = (B)blocksById.get(id);
        if (block != null)
            return block;

        // An unknown id throws, and the message lists every existing id to help find the mismatch.
        StringBuilder builder = new StringBuilder("Can't find block with ID ").append(id).append(". There are ").append(blocks.size()).append(" blocks: ");
        for (GraphNode other : (SortedSet<GraphNode>)blocks)
            builder.append(other.id).append(", ");
        throw new RuntimeException(builder.toString());
    }

    public boolean containsBlock(int id)
    {
        return blocksById.containsKey(id);
    }

    public List<B> getBlocks()
    {
        // Returns a copy in sorted order, so callers may add or remove blocks while iterating over
        // it.
        return new ArrayList(blocks);
    }

    public void addBlock(GraphNode block)
    {
        assert !blocksById.containsKey(block.id) : block.id + " already known";
        assert block.id >= 0;

        pendingBlockId = -1;
        maxBlockId = Math.max(maxBlockId, block.id);
        blocks.add(block);
        blocksById.put(block.id, block);
    }

    public void removeBlockById(int id)
    {
        assert id != entryId : "Can not remove entry block";
        // getBlock throws for an unknown id before the assertions are reached.
        boolean remove = blocks.remove(getBlock(id));
        assert remove;
        assert blocksById.containsKey(id);
        blocksById.remove(id);
    }

    public int getEntryId()
    {
        return entryId;
    }

    public int getExitId()
    {
        if (exitId == -1)
            throw new IllegalStateException("The exit block is not set yet.");
        return exitId;
    }

    public int getExitIdIfSet()
    {
        return exitId;
    }

    public void setExitId(int exitId)
    {
        this.exitId = exitId;
    }

    public void setEntryId(int entryId)
    {
        this.entryId = entryId;
    }

    public void removeBlock(GraphNode block)
    {
        removeBlockById(block.id);
    }

    /**
     * Example: after blocks 0, 3 and 7 are added, this returns 8, even if block 7 has since been
     * removed.
     */
    public int allocateBlockId()
    {
        assert pendingBlockId == -1;
        pendingBlockId = maxBlockId + 1;
        return pendingBlockId;
    }

    public B newBlock()
    {
        B block = createBlock(allocateBlockId());
        addBlock(block);
        return block;
    }

    protected abstract B createBlock(int id);

    /**
     * Returns the IDs of the blocks lying between the blocks fromId and toId, or null if toId is not
     * reachable from fromId. Results are cached per pair of IDs.
     */
    @Nullable
    public Set getBlocksBetween(DataFlowSets dataFlow, int fromId, int toId)
    {
        GraphNode fromBlock = getBlock(fromId);
        GraphNode toBlock = getBlock(toId);

        Set common;

        // The key is ordered, so (a, b) and (b, a) are cached separately.
        IntPair key = new IntPair(fromId, toId);

        if (pairCache.containsKey(key))
            common = (Set)pairCache.get(key);
        else
        {
            BitSet fwd = dataFlow.getForwardSet(fromBlock);
            BitSet back = dataFlow.getBackwardSet(toBlock);
            // The forward set of fromId must contain toId exactly when the backward set of toId
            // contains fromId.
            assert fwd.get(toId) == back.get(fromId);
            if (fwd.get(toId))
            {
                common = new TreeSet();
                // Bits past length() are clear, so scanning up to the shorter length is enough;
                // for example, fwd {2,3,4,5} and back {1,3,4} give {3,4}, minus any id whose block
                // is no longer in the graph.
                int min = Math.min(fwd.length(), back.length());
                for (int id = 0; id < min; id++)
                    if (fwd.get(id) && back.get(id) && blocksById.containsKey(id))
                        common.add(id);
            }
            else
                common = null;
            pairCache.put(key, common);
        }
        return common;
    }

    public void clearPairCache()
    {
        pairCache.clear();
    }

    @Nullable
    public B getSoleChainPredecessor(int id)
    {
        B block = getBlock(id);
        // A chain link: this block has one predecessor, and that predecessor's only successor is
        // this block.
        if (block.incoming.size() == 1)
        {
            B pred = getBlock((Integer)block.incoming.first());
            if (pred.outgoing.size() == 1)
                return pred;
        }
        return null;
    }

    @Nullable
    public B getSinglePredecessor(int id)
    {
        GraphNode block = getBlock(id);
        // Unlike getSoleChainPredecessor, the predecessor may have other successors.
        if (block.incoming.size() == 1)
            return getBlock((Integer)block.incoming.first());
        return null;
    }

    public void dump(PrintStream stream, String msg)
    {
        // Flushing the standard streams first keeps earlier output ahead of the dump when stream
        // is one of them.
        System.out.flush();
        System.err.flush();
        StringWriter buffer = new StringWriter();
        PrintWriter out = new PrintWriter(buffer);
        try
        {
            out.println(">> Dumping a container of " + getBlocks().size() + " blocks.");
            out.println(">> msg=" + msg);
            out.println(">> entry block is " + entryId + "; exit block is " + exitId);
            for (GraphNode block : (SortedSet<GraphNode>)blocks)
                block.printBody(new IndentedWriter(out), this);
            out.println(">> end");
        }
        finally
        {
            FileUtils.close(out);
        }
        // The complete text is built before printing, so the dump reaches the stream in one call
        // even if printing a block fails midway.
        stream.print(buffer.toString());
        stream.flush();
    }

    public void dumpTestCode(PrintStream stream, String msg)
    {
        System.out.flush();
        System.err.flush();
        StringWriter buffer = new StringWriter();
        PrintWriter out = new PrintWriter(buffer);
        try
        {
            out.println(">> Dumping test code for a container of " + getBlocks().size() + " blocks.");
            out.println(">> msg=" + msg);
            out.println(">> entry block is " + entryId + "; exit block is " + exitId);
            for (GraphNode block : (SortedSet<GraphNode>)blocks)
                block.printFooter(new IndentedWriter(out), this);
            out.println(">> end");
        }
        finally
        {
            FileUtils.close(out);
        }
        stream.print(buffer.toString());
        stream.flush();
    }

    /**
     * Computes reachability of all blocks.
     */
    public DataFlowSets computeDataFlow()
    {
        // Each call computes fresh sets that don't follow later edits; getBlocksBetween also keeps
        // cached answers until clearPairCache is called.
        return new ReachabilityAnalyzer(this).computeReachability();
    }
}
