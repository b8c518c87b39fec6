/*
 * Rewrites xadd, with or without a lock prefix, into three moves and an add through the PUBLIC_1
 * scratch register, sized by the second operand. As a result op0 holds the sum and op1 holds op0's
 * old value. The lock prefix does not appear in the output.
 */
package obrilia;

import java.util.List;

public class XaddHandler extends FpuHandlerBase {
    final IntelMacroTable disassembler;

    protected XaddHandler(IntelMacroTable disassembler) {
        super("^(lock )?xadd$");
        this.disassembler = disassembler;
    }

    @Override
    public PreparedLines apply(List lines, int pos, AsmLine lineAddr) {
        assert lineAddr.operands.length == 2 : lineAddr;

        String op0 = lineAddr.operands[0];
        String op1 = lineAddr.operands[1];

        int size = disassembler.registers.sizeOf(op1);

        String temp = disassembler.registers.getScratchRegister(ReturnRegister.PUBLIC_1, size);

        // op1 takes op0's old value before op0 is overwritten with the sum kept in temp.
        return new PreparedLines(
            "mov " + temp + "," + op1,
            "add " + temp + "," + op0,
            "mov " + op1 + "," + op0,
            "mov " + op0 + "," + temp);
    }
}
