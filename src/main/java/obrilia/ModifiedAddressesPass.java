/*
 * Has every block compute its modified addresses first, then runs the graph-wide
 * computeModifiedAddresses once all blocks are done.
 */
package obrilia;

import java.util.List;

public class ModifiedAddressesPass extends DecompilerPass
{
    public ModifiedAddressesPass()
    {
        super("mem_write", "modified addresses", DumpLevel.STATEMENTS);
    }

    @Override
    public void run(MethodContext methodContext, Decompiler decompiler)
    {
        for (BasicBlock2 block : (List<BasicBlock2>)decompiler.getBlocks())
        {
            block.computeModifiedAddresses();
        }
        decompiler.computeModifiedAddresses();
    }
}
