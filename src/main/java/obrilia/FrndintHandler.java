/*
 * Rounds st0 to an integer using the rounding-control field of fpu_cw.
 */
package obrilia;

import java.util.List;

/**
 * Fp round to int using fcw rounding mode.
 */
public class FrndintHandler extends FpuHandlerBase {
    final IntelMacroTable decoder;

    protected FrndintHandler(IntelMacroTable decoder) {
        super("^frndint$");
        this.decoder = decoder;
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert(line.operands.length==0);

        // The rounding mode is computed into a 2-byte scratch register before the rounding macro
        // reads it.
        String reg = decoder.registers.registerName(ReturnRegister.PUBLIC_2, 2);

        // Shifting fpu_cw right by 10 and masking with 3 keeps bits 10–11; for example 0x037F
        // gives 0 and 0x0F7F gives 3.
        return new PreparedLines("macro newV=" + reg + ",_ia32_plainUnsignedShiftRightW,v=fpu_cw," +
                "maskedCount=0xa", "~and " + reg + ",0x3", "macro result=st0,_floatRoundExtended,value=st0,rc=" + reg,
                "undef fpu_sw_c0", "notmodel fpu_sw_c1", "undef fpu_sw_c2", "undef fpu_sw_c3");
    }
}
