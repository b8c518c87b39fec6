/*
 * Lowers fptan to a tangent macro followed by pushing one.
 */
package obrilia;

import java.util.List;

/**
 * Fp tan.
 */
public class FptanHandler extends FpuHandlerBase {
    protected FptanHandler() {
        super("^fptan$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert(line.operands.length==0);

        // The tangent replaces st0, then fld1 pushes 1.0, leaving the tangent in st1 and 1.0 in
        // st0.
        return new PreparedLines("macro result=st0,_floatTan,value=st0",
                "fld1", "undef fpu_sw_c0", "notmodel fpu_sw_c1", "notmodel fpu_sw_c2", "undef fpu_sw_c3");
    }
}
