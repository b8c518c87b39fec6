/*
 * Lowers fprem and fprem1 to a remainder macro that also reports whether the reduction finished.
 */
package obrilia;

import java.util.List;

/**
 * Fp fprem.
 */
public class FpremHandler extends FpuHandlerBase {
    protected FpremHandler() {
        super("^fprem1?$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert(line.operands.length==0);

        // The macro name depends only on whether the mnemonic contains fprem1.
        String funcName;

        // 1 for ieee remainder
        if (line.mnemonic.contains("fprem1"))
            funcName = "_floatFprem1";
        else funcName = "_floatFprem";
        
        // st0 gets the partial remainder and c2 the incomplete flag; st1 stays and nothing is
        // popped.
        return new PreparedLines("macro result=st0,incomplete=fpu_sw_c2," + funcName + ",dividend=st0,divisor=st1",
                "notmodel fpu_sw_c0", "notmodel fpu_sw_c1", "notmodel fpu_sw_c3");
    }
}
