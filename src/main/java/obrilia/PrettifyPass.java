/*
 * Folds loads within each block, and the result is dumped as statements.
 */
package obrilia;

import java.util.List;

public class PrettifyPass extends DecompilerPass {
    public PrettifyPass() {
        super("prettify", "prettify", DumpLevel.STATEMENTS);
    }

    @Override
    public void run(MethodContext methodContext, Decompiler context) {
        for(BasicBlock2 block: (List<BasicBlock2>) context.getBlocks()) {
            block.foldLoads();
        }
    }
}
