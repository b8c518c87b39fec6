/*
 * Declares the "dot" pass, picking statement-level dumps when showDetail is set and block-level
 * dumps otherwise.
 */
package obrilia;

public class DotWriterPass extends DecompilerPass {
    public DotWriterPass(boolean showDetail) {
        super("dot", "write dot file", showDetail ? DumpLevel.DOT_STATEMENTS : DumpLevel.DOT_BLOCKS);
    }

    @Override
    public void run(MethodContext mc, Decompiler d) {
    }
}
