package obrilia;

import java.util.TreeSet;

public class CreateBlocksTransform extends DecompilerPass {

    private final Symbol blockSource;

    public CreateBlocksTransform(Symbol blockSource) {
        super("blocks", "create blocks", DumpLevel.ASM_BLOCKS);
        this.blockSource = blockSource;
    }

    @Override
    public void run(MethodContext ctx, Decompiler ast) {
        // Splits the flat line list into blocks, starting at the address of blockSource. The
        // result replaces the root.
        BlockSplitter splitter = new BlockSplitter(ast.getLines(), new TreeSet<>(), false, blockSource.getAddress(), BlockSplitter.ACCEPT_ALL);
        splitter.split();
        ast.setRoot(splitter.getBlocks());
    }

}
