/*
 * Lowers fscale to st0 multiplied by a power whose exponent is st1 rounded with mode 3.
 */
package obrilia;

import java.util.List;

/**
 * Fp scale.
 */
public class FscaleHandler extends FpuHandlerBase {
    final IntelMacroTable decoder;
    
    protected FscaleHandler(IntelMacroTable decoder) {
        super("^fscale$");
        this.decoder = decoder;
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert(line.operands.length==0);

        String reg = decoder.registers.registerName(ReturnRegister.PUBLIC_2, 2);
        // st1 is rounded into fpu_tmp_e, the power is computed on the fld2 constant and pushed,
        // and fmulp multiplies it into the original st0 and pops, leaving st1 intact.
        return new PreparedLines("mov " + reg + ",0x3", "macro result=fpu_tmp_e,_floatRoundExtended,value=st1," +
                "rc=" + reg,
                "fld2", "macro result=fpu_tmp_e,_floatPower,base=st0,exponent=fpu_tmp_e",
                "fpop", "fpush fpu_tmp_e", "fmulp st1,st0",
                "undef fpu_sw_c0", "notmodel fpu_sw_c1", "undef fpu_sw_c2", "undef fpu_sw_c3");
    }
}
