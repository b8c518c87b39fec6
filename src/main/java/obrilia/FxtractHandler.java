package obrilia;

import java.util.List;

/**
 * Fp extract: separate st0 into significand and exponent. Exponent is stored in st0, while
 * significand is pushed on the stack.
 */
public class FxtractHandler extends FpuHandlerBase {
    protected FxtractHandler() {
        super("^fxtract$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert(line.operands.length==0);

        // The significand is computed before st0 is overwritten with the exponent, then pushed, so
        // it ends on top.
        return new PreparedLines("macro result=fpu_tmp_e,_floatSignificand,value=st0",
                "macro result=st0,_floatExponent,value=st0", "fpush fpu_tmp_e",
                "undef fpu_sw_c0", "notmodel fpu_sw_c1", "undef fpu_sw_c2", "undef fpu_sw_c3");
    }
}
