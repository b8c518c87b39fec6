/*
 * Builds the FPU status word from modelled condition flags and stores it to memory.
 */
package obrilia;

import java.util.List;

/**
 * Fp status word store.
 */
public class FnstswHandler extends FpuHandlerBase {
    protected FnstswHandler() {
        super("^[w]\\.fnstsw$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert (line.operands.length==1);

        // Only c0, c2 and c3 feed the macro; c1 is not passed, and all four flags become undefined
        // after the store.
        return new PreparedLines("macro result=" + line.operands[0] +
                ",_getFpuStatusWord,c0=fpu_sw_c0,c2=fpu_sw_c2,c3=fpu_sw_c3", "undef fpu_sw_c0",
                "undef fpu_sw_c1", "undef fpu_sw_c2", "undef fpu_sw_c3");
    }
}
