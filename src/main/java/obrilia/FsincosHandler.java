/*
 * Lowers fsincos so that st0 holds the cosine and st1 the sine.
 */
package obrilia;

import java.util.List;

/**
 * Fp sincos.
 */
public class FsincosHandler extends FpuHandlerBase {
    protected FsincosHandler() {
        super("^fsincos$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert(line.operands.length==0);

        // The cosine goes to fpu_tmp_e first because the next macro overwrites the input in st0
        // with the sine.
        return new PreparedLines("macro result=fpu_tmp_e,_floatCos,value=st0",
                "macro result=st0,_floatSin,value=st0", "fpush fpu_tmp_e",
                "undef fpu_sw_c0", "notmodel fpu_sw_c1", "notmodel fpu_sw_c2", "undef fpu_sw_c3");
    }
}
