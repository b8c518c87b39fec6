/*
 * Replaces st0 in place with its cosine through the _floatCos macro.
 */
package obrilia;

import java.util.List;

/**
 * Fp Cos.
 */
public class FcosHandler extends FpuHandlerBase {
    protected FcosHandler() {
        super("^fcos$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert(line.operands.length==0);

        // c0 and c3 are marked undefined, c1 and c2 unmodelled; the stack depth is unchanged.
        return new PreparedLines("macro result=st0,_floatCos,value=st0",
                "undef fpu_sw_c0", "notmodel fpu_sw_c1", "notmodel fpu_sw_c2", "undef fpu_sw_c3");
    }
}
