/*
 * Lowers fpatan to an arctangent macro over st0 and st1.
 */
package obrilia;

import java.util.List;

/**
 * Fp arctan.
 */
public class FpatanHandler extends FpuHandlerBase {
    protected FpatanHandler() {
        super("^fpatan$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert(line.operands.length==0);

        // The result is written into st1, and the fpop then drops st0 so the result ends up as the
        // new st0.
        return new PreparedLines("macro result=st1,_floatArcTan,x=st0,y=st1", "fpop",
                "undef fpu_sw_c0", "notmodel fpu_sw_c1", "undef fpu_sw_c2", "undef fpu_sw_c3");
    }
}
