/*
 * Declares the "init_asm_lines" pass at the ASM_LINES dump level; its run leaves the method
 * unchanged.
 */
package obrilia;

public class InitAsmLinesPass extends DecompilerPass {
    public InitAsmLinesPass() {
        super("init_asm_lines", "init asm lines", DumpLevel.ASM_LINES);
    }

    @Override
    protected void run(MethodContext mc, Decompiler d) {
    }
}
