/*
 * Has every block fill in names from the shared offset SymbolTable through populateSymbols, one
 * block at a time in getBlocks order.
 */
package obrilia;

import java.util.List;

public class NameOffsetsPass extends DecompilerPass
{
    private final SymbolTable offsetNames;

    public NameOffsetsPass(SymbolTable offsetNames)
    {
        super("name_offsets", "name offsets", DumpLevel.STATEMENTS);
        this.offsetNames = offsetNames;
    }

    @Override
    public void run(MethodContext methodContext, Decompiler decompiler)
    {
        for (BasicBlock2 block : (List<BasicBlock2>)decompiler.getBlocks())
            block.populateSymbols(offsetNames);
    }
}
