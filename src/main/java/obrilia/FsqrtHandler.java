/*
 * Replaces st0 in place with its square root through the _floatSqrt macro.
 */
package obrilia;

import java.util.List;

/**
 * Fp sqrt.
 */
public class FsqrtHandler extends FpuHandlerBase {
    protected FsqrtHandler() {
        super("^fsqrt$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert(line.operands.length==0);

        // Only c1 is left unmodelled; c0, c2 and c3 become undefined.
        return new PreparedLines("macro result=st0,_floatSqrt,value=st0",
                "undef fpu_sw_c0", "notmodel fpu_sw_c1", "undef fpu_sw_c2", "undef fpu_sw_c3");
    }
}
