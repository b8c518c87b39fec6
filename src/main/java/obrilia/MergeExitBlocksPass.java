/*
 * When there are several exit blocks, moves the run of identical trailing statements they all
 * share into a new block and adds a branch from each exit block to it. collectCommonTail strips
 * statements from the ends while every exit block's last statement equals the first one's. It
 * stops at an empty block, at a mismatch, or when the statement assigns the result of a call. The
 * graph is refreshed and def-use recomputed only when something moved.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MergeExitBlocksPass extends DecompilerPass
{
    public MergeExitBlocksPass()
    {
        super("multiple_exit_blocks", "merge multiple exit blocks", DumpLevel.STATEMENTS);
    }

    @Override
    public void run(MethodContext methodContext, Decompiler decompiler)
    {
        if (decompiler.exitBlocks.size() <= 1)
            return;

        // Statements are already removed from the exit blocks here; an empty result means nothing
        // changed.
        final List tail = collectCommonTail(decompiler);
        if (!tail.isEmpty())
        {
            BasicBlock2 exit = (BasicBlock2) decompiler.newBlock();
            exit.statements.addAll(tail);

            for (Iterator i = decompiler.exitBlocks.iterator(); i.hasNext();)
            {
                BasicBlock2 block = (BasicBlock2)decompiler.getBlock(((Integer)i.next()).intValue());
                // Exit blocks are expected to have no branches, so the new one becomes their only
                // successor.
                assert block.branches.isEmpty();
                block.branches.add(new Branch(null, exit.getId()));
            }

            decompiler.refresh();
            decompiler.computeDefUse();
        }
    }

    /**
     * Mutates the exit blocks: the returned statements have already been removed from each of
     * them.
     */
    public List collectCommonTail(Decompiler decompiler)
    {
        final List tail = new ArrayList();
        while (true)
        {
            boolean ok = true;

            Stmt candidate = null;
            for (Iterator i = decompiler.exitBlocks.iterator(); i.hasNext();)
            {
                BasicBlock2 block = (BasicBlock2) decompiler.getBlock(((Integer) i.next()).intValue());
                if (block.statements.isEmpty())
                {
                    ok = false;
                    break;
                }
                Stmt last = (Stmt) block.statements.get(block.statements.size() - 1);
                if (candidate == null)
                {
                    // Only the first block's last statement is tested for a call; the others just
                    // have to equal it.
                    if (last instanceof AssignStmt && ((AssignStmt) last).getSrc() instanceof ObriLiaCall)
                    {
                        ok = false; // assignments from calls are never moved
                        break;
                    }
                    candidate = last;
                }
                else if (!candidate.equals(last))
                {
                    ok = false;
                    break;
                }
            }
            if (!ok)
                break;

            // Inserting at the front keeps the original order; for example, blocks ending [a,x,y]
            // and [b,x,y] give [x,y] and leave [a] and [b], where a≠b stops the loop.
            tail.add(0, candidate);
            for (Iterator i = decompiler.exitBlocks.iterator(); i.hasNext();)
            {
                BasicBlock2 block = (BasicBlock2) decompiler.getBlock(((Integer)i.next()).intValue());
                block.statements.remove(block.statements.size() - 1);
            }
        }

        return tail;
    }
}
