/*
 * Lowers fcom, fcomp, fcompp and the sized and integer forms to one fcom followed by the pops the
 * variant needs. The decoder classifies the operand form and pop count, loading memory operands
 * into fpu_tmp_e, so memory and single-register forms compare against st0.
 */
package obrilia;

import java.util.List;

public class FcomHandler extends FpuHandlerBase {
    final IntelMacroTable decoder;

    protected FcomHandler(IntelMacroTable decoder) {
        super("^([wlqe]\\.)?fi?comp?p?$");
        this.decoder = decoder;
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        OperandInfo2 oi = decoder.parseVariant(line, "com");

        // fcom st0,fpu_tmp_e - implicit pops must still be handled

        PreparedLines res = new PreparedLines();
        if (oi.type.isMemory()) {
            decoder.emitLoad(res, oi, line.operands [0]);
            res.addLines("fcom st0,fpu_tmp_e");
        } else if (oi.type == OperandType2.SingleOperand_Register) {
            res.addLines("fcom st0," + line.operands [0]);
        } else {
            // A two-operand form without a pop makes the method return null instead of emitting
            // lines.
            if (oi.type == OperandType2.TwoOperands && !oi.needsPop())
                return null;
            else if (oi.type == OperandType2.TwoOperands)
                res.addLines("fcom " + line.operands [0] + "," + line.operands [1]);
            else if (oi.type == OperandType2.NoOperand)
                res.addLines("fcom st0,st1");
              else throw new RuntimeException ("Strange float load in " + line);
        }

        // Pops come after the compare so it still reads operands that the variant removes.
        oi.emitPops(res);

        return res;
    }
}
