/*
 * Replaces st0 in place with its sine through the _floatSin macro.
 */
package obrilia;

import java.util.List;

/**
 * Fp sin.
 */
public class FsinHandler extends FpuHandlerBase {
    protected FsinHandler() {
        super("^fsin$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert(line.operands.length==0);

        // c0 and c3 are marked undefined, c1 and c2 unmodelled; the stack depth is unchanged.
        return new PreparedLines("macro result=st0,_floatSin,value=st0",
                "undef fpu_sw_c0", "notmodel fpu_sw_c1", "notmodel fpu_sw_c2", "undef fpu_sw_c3");
    }
}
