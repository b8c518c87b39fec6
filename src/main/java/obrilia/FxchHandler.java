/*
 * Swaps st0 with another FPU register through a temporary.
 */
package obrilia;

import java.util.List;

/**
 * Exchange two fp registers (stn and st0).
 */
public class FxchHandler extends FpuHandlerBase {
    protected FxchHandler() {
        super("^fxch$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert(line.operands.length==2);
        // Only the explicit "st0,stN" operand pair is accepted.
        assert(line.operands [0].equals("st0"));

        // Three moves through fpu_tmp_e swap the values; c1 is cleared and the other flags become
        // undefined.
        return new PreparedLines("~fmov fpu_tmp_e,st0",
                "~fmov st0," + line.operands [1],
                "~fmov " + line.operands [1] + ",fpu_tmp_e"
                , "undef fpu_sw_c0", "setflag fpu_sw_c1,0", "undef fpu_sw_c2", "undef fpu_sw_c3");
    }
}
