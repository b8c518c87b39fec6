/*
 * Lowers fabs to a macro applied in place to st0, then clears C1 and marks C0, C2 and C3 as
 * undefined.
 */
package obrilia;

import java.util.List;

public class FabsRule extends FpuHandlerBase {
    protected FabsRule() {
        super("^fabs$");
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 0;

        return new PreparedLines("macro result=st0,_floatAbs,value=st0",
            new Object[] {
                "undef fpu_sw_c0",
                "setflag fpu_sw_c1,0",
                "undef fpu_sw_c2",
                "undef fpu_sw_c3",
            }
        );
    }
}
