package obrilia;

import java.util.List;

/**
 * Fp examine: various values of condition codes depending on st0.
 */
public class FxamHandler extends FpuHandlerBase {
    protected FxamHandler() {
        super("^fxam$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert(line.operands.length==0);

        // Only c0, c2 and c3 come from the examine macro; c1 is left unmodelled.
        return new PreparedLines("macro c0=fpu_sw_c0,c2=fpu_sw_c2,c3=fpu_sw_c3,_floatExamine,value=st0",
                "notmodel fpu_sw_c1");
    }
}
