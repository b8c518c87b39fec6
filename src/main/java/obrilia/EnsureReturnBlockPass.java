/*
 * When no block ends in a return, adds one. A new guard block becomes the entry. It branches to a
 * new block holding a void return on the negation of an _obrilia_opaqueTrue call, and otherwise to
 * the old entry. Def-use data and the graph are then recomputed.
 */
package obrilia;

import java.util.List;

public class EnsureReturnBlockPass extends DecompilerPass
{
    public EnsureReturnBlockPass()
    {
        super("ensure_return_block", "new return block", DumpLevel.STATEMENTS_WITH_DEPS);
    }

    @Override
    public void run(MethodContext methodContext, Decompiler decompiler)
    {
        if (!hasReturnStatement(decompiler))
        {
            // New entry block: branches to a return block on !opaqueTrue, otherwise to the old entry block
            BasicBlock2 guard = (BasicBlock2)decompiler.newBlock();
            // Blocks are created one after the other, since each new block must be added before
            // the next id can be allocated.
            BasicBlock2 returnBlock = (BasicBlock2)decompiler.newBlock();
            VoidValue voidValue = new VoidValue();
            voidValue.setVoidSize();
            returnBlock.statements.add(new ReturnStmt(voidValue));

            ObriLiaCall opaqueTrue = new ObriLiaCall(new NamedSymbol("_obrilia_opaqueTrue"));
            opaqueTrue.setBitSize();

            LogicalNot notOpaqueTrue = new LogicalNot(opaqueTrue);
            notOpaqueTrue.setBitSize();

            guard.branches.add(new Branch(notOpaqueTrue, returnBlock.getId()));
            // The unconditional branch, with a null condition, is listed after the conditional
            // one.
            guard.branches.add(new Branch(null, decompiler.getEntryId()));

            // The entry must move to the guard before def-use is recomputed, so the analyses start
            // from the new block.
            decompiler.setEntryId(guard.id);
            decompiler.computeDefUse();
            decompiler.refresh();
        }
    }

    /**
     * Stops at the first block that ends with a return.
     */
    private boolean hasReturnStatement(Decompiler decompiler)
    {
        for (BasicBlock block : decompiler.getBlocks())
            if (block.endsWithReturn())
                return true;
        return false;
    }
}
