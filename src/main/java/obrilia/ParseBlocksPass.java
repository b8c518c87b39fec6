/*
 * Converts every root block into an expression tree and stores each one as a result. It then finds
 * self-assignments and computes def-use over the whole converted set.
 */
package obrilia;

import java.util.List;

/**
 * Converts ASM statements to expressions.
 */
public class ParseBlocksPass extends DecompilerPass {
    private final AbstractCallEmitter arch;
    private final ProgramData progData;
    private final FunctionType frameType;
    private final Image program;

    public ParseBlocksPass(AbstractCallEmitter arch, ProgramData progData,
                           FunctionType frameType, Image program) {
        super("parsed", "parse blocks", DumpLevel.STATEMENTS);
        this.arch = arch;
        this.progData = progData;
        this.frameType = frameType;
        this.program = program;
    }

    @Override
    public void run(MethodContext methodContext, Decompiler context) {
        for(Block block: (List<Block>) context.getRoot().getBlocks()) {
            // A no-op monitor factory is passed, so no progress is reported per block.
            final BasicBlock bb = block.toTree(NoopMonitorFactory.INSTANCE, frameType, arch, context, progData, program);
            context.setResult(bb);
        }
        // Runs after the loop so that def-use sees every block's tree, not a partial set.
        context.findSelfAssignments();
        context.computeDefUse();
    }
}
