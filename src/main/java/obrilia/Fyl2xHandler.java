/*
 * Lowers fyl2x and fyl2xp1 to log2 of st0 times st1, leaving one value.
 */
package obrilia;

import java.util.List;

/**
 * Fp y*log2(x) or y*log2(x+1).
 */
public class Fyl2xHandler extends FpuHandlerBase {
    protected Fyl2xHandler() {
        super("^fyl2x(p1)?$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert(line.operands.length==0);

        PreparedLines res = new PreparedLines();

        // For the p1 form, fld1 pushes 1 and faddp adds it into the original st0 and pops.
        if (line.mnemonic.contains("xp1"))
            res.addLines("fld1", "faddp st1,st0");
        // The log replaces st0, then fmulp multiplies it into y in st1 and pops, leaving y*log2(x)
        // in st0.
        res.addLines("macro result=st0,_floatLog2,value=st0", "fmulp st1,st0");
        res.addLines("undef fpu_sw_c0", "notmodel fpu_sw_c1", "undef fpu_sw_c2", "undef fpu_sw_c3");

        return res;
    }
}
