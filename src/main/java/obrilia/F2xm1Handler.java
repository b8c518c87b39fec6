/*
 * Rewrites f2xm1 as a power macro followed by subtracting one, all on the FPU stack.
 */
package obrilia;

import java.util.List;

/**
 * Fp 2**st0 - 1.
 */
public class F2xm1Handler extends FpuHandlerBase {
    protected F2xm1Handler() {
        super("^f2xm1$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert (line.operands.length==0);

        // After fld2 pushes its constant, the original value is st1, the exponent; both pops drop
        // base and operand, the power is pushed, then fld1 and fsubp subtract one.
        return new PreparedLines("fld2",
                "macro result=fpu_tmp_e,_floatPower,base=st0,exponent=st1",
                "fpop", "fpop", "fpush fpu_tmp_e", "fld1", "fsubp st1,st0",
                "undef fpu_sw_c0", "notmodel fpu_sw_c1", "undef fpu_sw_c2", "undef fpu_sw_c3");
    }
}
