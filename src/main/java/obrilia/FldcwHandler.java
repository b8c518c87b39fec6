/*
 * Lowers fldcw and fnstcw to a plain move between fpu_cw and memory.
 */
package obrilia;

import java.util.List;

/**
 * Fp control word load.
 */
public class FldcwHandler extends FpuHandlerBase {
    protected FldcwHandler() {
        // Only the w.-prefixed forms match, so the operand is always treated as a 2-byte word.
        super("^[w]\\.f(ld|nst)cw$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert (line.operands.length==1);

        // Only fnstcw contains "st", which makes it select the store direction; both directions
        // leave all four condition flags undefined.
        if (line.mnemonic.contains("st")) {
            // to memory
            return new PreparedLines("mov " + line.operands[0] + ",fpu_cw",
                    "undef fpu_sw_c0", "undef fpu_sw_c1", "undef fpu_sw_c2", "undef fpu_sw_c3");
        } else {
            // from memory
            return new PreparedLines("mov fpu_cw," + line.operands[0],
                    "undef fpu_sw_c0", "undef fpu_sw_c1", "undef fpu_sw_c2", "undef fpu_sw_c3");
        }
    }
}
