package obrilia;

/**
 * Creates a new entry block for the function that sets up the initial values.
 */
public class NewEntryBlockTransform extends DecompilerPass {

    private final AbstractCallEmitter entryBlockSource;
    private final BinaryFile initialValues;

    public NewEntryBlockTransform(AbstractCallEmitter entryBlockSource, BinaryFile initialValues) {
        super("new_entry_block", "new entry block with initial values", DumpLevel.STATEMENTS_WITH_DEPS);

        this.entryBlockSource = entryBlockSource;
        this.initialValues = initialValues;
    }

    @Override
    public void run(MethodContext ctx, Decompiler ast) {
        BasicBlock2 oldEntryBlock = ast.getOutputBlock();

        // The old entry block gets a branch to the function's entry address before a new entry
        // block is installed.
        oldEntryBlock.jumps.add(new Branch(null, ast.getEntryAddress()));

        ast.setEntryBlock(oldEntryBlock);

        // Hook up the *new* entry block and initialize all relevant values
        ast.addInitialValues(entryBlockSource, oldEntryBlock, initialValues);

        // Recompute def-use status
        ast.computeDefUse();

        // Blocks are finished last, once the entry block and def-use data are final.
        ast.finishBlocks();
    }

}
