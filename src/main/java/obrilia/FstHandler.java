/*
 * Lowers fst, fstp and fist(p) in every operand form. An 80-bit target gets st0 unchanged, other
 * memory targets go through the decoder's conversion with the current rounding mode, and register
 * targets become fst. A register form without a pop returns null, and pops always follow the
 * store.
 */
package obrilia;

import java.util.List;

/**
 * Float store.
 */
public class FstHandler extends FpuHandlerBase {
    final IntelMacroTable decoder;

    protected FstHandler(IntelMacroTable decoder) {
        super("^([wlqe]\\.)?fi?stp?$");
        this.decoder = decoder;
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        OperandInfo2 oi = decoder.parseVariant(line, "st");

        PreparedLines res = new PreparedLines();

        if (oi.type == OperandType2.SingleOperand_Float && oi.floatSize == 10) {
            // Only the popping form is expected for an 80-bit target.
            assert (oi.needsPop());

            res.addLines("fmov " + line.operands [0] + ",st0");
        } else if (oi.type.isMemory()) {
            String regCw = decoder.registers.registerName(ReturnRegister.PUBLIC_2, 2);

            // extract the rounding control bits of the fpu control word into a temporary register

            res.addLines("macro newV=" + regCw + ",_ia32_plainUnsignedShiftRightW,v=fpu_cw" +
                    ",maskedCount=0xa", "~and " + regCw + ",0x3");
            // The rounding field extracted from fpu_cw is handed to the conversion, unlike fisttp
            // which passes a fixed 3.
            decoder.emitStore(res, oi, line.operands [0], regCw);
        } else if (oi.type == OperandType2.SingleOperand_Register) {
            // ignore
            if (!oi.needsPop())
                return null;

            // for st
            res.addLines("fst " + line.operands [0]);
        } else throw new RuntimeException ("Unknown case " + oi + " in " + line);

        // Pops come last so st0 is still the stored value during the store.
        oi.emitPops(res);

        // c1 is unmodelled and c0, c2, c3 undefined in every form that reaches here.
        res.addLines("undef fpu_sw_c0", "notmodel fpu_sw_c1", "undef fpu_sw_c2", "undef fpu_sw_c3");

        return res;
    }
}
