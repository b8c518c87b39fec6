/*
 * Lowers fcomi and fcomip to one fcomi plus trailing pops, in the same way as the fcom handler.
 * Memory operands go through the decoder's load into fpu_tmp_e, and register forms are compared
 * directly against st0.
 */
package obrilia;

import java.util.List;

public class FcomiHandler extends FpuHandlerBase {
    final IntelMacroTable decoder;

    protected FcomiHandler(IntelMacroTable decoder) {
        super("^([wlqe]\\.)?fcomip?p?$");
        this.decoder = decoder;
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        OperandInfo2 oi = decoder.parseVariant(line, "comi");

        PreparedLines res = new PreparedLines();
        if (oi.type.isMemory()) {
            decoder.emitLoad(res, oi, line.operands [0]);
            res.addLines("fcomi st0,fpu_tmp_e");
        } else if (oi.type == OperandType2.SingleOperand_Register) {
            res.addLines("fcomi st0," + line.operands [0]);
        } else {
            // A two-operand form that pops nothing returns null; the remaining forms each emit
            // exactly one fcomi.
            if (oi.type == OperandType2.TwoOperands && !oi.needsPop())
                return null;
            else if (oi.type == OperandType2.TwoOperands)
                res.addLines("fcomi " + line.operands [0] + "," + line.operands [1]);
            else if (oi.type == OperandType2.NoOperand)
                res.addLines("fcomi st0,st1");
              else throw new RuntimeException ("Strange float load in " + line);
        }

        // Popping last keeps the compared values on the stack while fcomi reads them.
        oi.emitPops(res);

        return res;
    }

}
