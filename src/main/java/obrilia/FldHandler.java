/*
 * Lowers fld and fild in every operand form to an fpush of a temporary, choosing how that
 * temporary is filled. Ten-byte floats are copied unchanged, other memory operands are converted
 * by the decoder, and registers are copied first.
 */
package obrilia;

import java.util.List;

/**
 * Float 'load' implementation. fld can simply emit "fpush xxx".
 * The implementation is somewhat complex because this instruction can have several type of operands.
 */
public class FldHandler extends FpuHandlerBase {
    final IntelMacroTable decoder;

    protected FldHandler(IntelMacroTable decoder) {
        super("^([wlqe]\\.)?fi?ld$");
        this.decoder = decoder;
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        OperandInfo2 oi = decoder.parseVariant(line, "ld");

        // Loads never pop, so the variant must carry a pop count of zero.
        assert (!oi.needsPop());

        PreparedLines res = new PreparedLines();
        // An 80-bit float already has the extended format, so it is copied with fmov and needs no
        // conversion.
        if (oi.type == OperandType2.SingleOperand_Float && oi.floatSize == 10) {
            res.addLines("~e.fmov fpu_tmp_e," + line.operands [0]);
            res.addLines("fpush fpu_tmp_e");
        } else if (oi.type.isMemory()) {
            // Integers and floats of other sizes are converted into fpu_tmp_e by the decoder.
            decoder.emitLoad(res, oi, line.operands [0]);
            res.addLines("fpush fpu_tmp_e");
        } else if (oi.type == OperandType2.SingleOperand_Register) {
            // Copying stN first captures its value before the push shifts which slot each stN name
            // refers to.
            res.addLines("~e.fmov fpu_tmp_reg," + line.operands [0]);
            res.addLines("fpush fpu_tmp_reg");
        } else throw new RuntimeException ("Strange float load in " + line);
        // After any form, c1 is unmodelled and c0, c2, c3 are undefined.
        res.addLines("undef fpu_sw_c0", "notmodel fpu_sw_c1", "undef fpu_sw_c2", "undef fpu_sw_c3");

        return res;
    }
}
