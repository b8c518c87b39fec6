/*
 * Applies the architecture rewrite to every root block in place, and the result is dumped as
 * assembly blocks.
 */
package obrilia;

import java.util.List;

public class PrepareAsmPass extends DecompilerPass {
    private final AbstractCallEmitter arch;
    private final Image program;

    public PrepareAsmPass(AbstractCallEmitter arch, Image program) {
        super("prepared", "prepare asm blocks", DumpLevel.ASM_BLOCKS);
        this.arch = arch;
        this.program = program;
    }

    @Override
    public void run(MethodContext methodContext, Decompiler context) {
        for(Block block: (List<Block>) context.getRoot().getBlocks()) {
            block.applyRewrite(arch, program);
        }
    }
}
