/*
 * Runs memory value propagation until no block reports a change. Each round recomputes the
 * analysis, because the previous round may have changed the values it describes, and then
 * refreshes the context and merges each block's terminal maps.
 */
package obrilia;

import java.util.List;

/**
 * Repeatedly propagates memory values through the blocks until nothing changes.
 */
public class PropagateMemValuesPass extends DecompilerPass {
    private static final Log LOG = Log.get(PropagateMemValuesPass.class);

    public PropagateMemValuesPass() {
        super("propagate_mem_values", "propagate memory values", DumpLevel.STATEMENTS_WITH_STORES);
    }

    @Override
    public void run(MethodContext methodContext, Decompiler context) {
        boolean changed;
        do {
            final DataflowResult targetFacts = createMemAnalysis(context);

            changed = false;
            // Uses |= so that every block is still processed after an earlier block reports a
            // change.
            for(BasicBlock2 block: (List<BasicBlock2>) context.getBlocks()) {
                // Propagate values locally:
                changed |= block.propagateValues(targetFacts);
            }

            // Do another local pass on every statement.
            context.refresh();
            for(BasicBlock2 block: (List<BasicBlock2>) context.getBlocks()) {
                block.mergeTerminalMaps(context);
            }
        } while(changed);
    }

    /**
     * Protected, so a subclass can supply a different analysis.
     */
    protected DataflowResult createMemAnalysis(Decompiler context) {
        return new LocalVariableAnalysis(context).analyze();
    }
}
