/*
 * Stores st0 to memory as an integer with a fixed truncating rounding mode, then performs the pop
 * the variant requests.
 */
package obrilia;

import java.util.List;

/**
 * Store top of FPU stack as an int, pop it; always truncate.
 */
public class FisttpHandler extends FpuHandlerBase {
    final IntelMacroTable decoder;

    protected FisttpHandler(IntelMacroTable decoder) {
        super("^([wlqe]\\.)?fisttp$");
        this.decoder = decoder;
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        OperandInfo2 oi = decoder.parseVariant(line, "stt");

        assert (oi.type.isMemory());

        // fcw = 3

        PreparedLines pl = new PreparedLines();

        // The rounding-control value is a constant 3 in a 2-byte scratch register, not read from
        // fpu_cw as in the plain store handler, so the store truncates whatever the control word
        // says.
        String regCw = decoder.registers.registerName(ReturnRegister.PUBLIC_2, 2);
        pl.addLines("mov " + regCw + ",0x3");

        decoder.emitStore(pl, oi, line.operands [0], regCw);

        oi.emitPops(pl);

        // c1 is cleared to 0 and the other condition flags become undefined.
        pl.addLines("undef fpu_sw_c0", "setflag fpu_sw_c1,0", "undef fpu_sw_c2", "undef fpu_sw_c3");

        return pl;
    }
}
