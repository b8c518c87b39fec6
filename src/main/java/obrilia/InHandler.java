/*
 * Lowers the port read to a macro named for the transfer size.
 */
package obrilia;

import java.util.List;

/**
 * Port IO read.
 */
public class InHandler extends FpuHandlerBase {
    protected InHandler() {
        super("^in$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        assert(line.operands.length==2);
        String op1 = line.operands[0];
        String op2 = line.operands[1];

        // The destination register decides the suffix: al gives B, ax gives W and eax gives L; any
        // other register throws.
        String s;
        if ("al".equals(op1)) {
            s = "B";
        } else if ("ax".equals(op1)) {
            s = "W";
        } else if ("eax".equals(op1)) {
            s = "L";
        } else throw new RuntimeException();

        // The port operand is passed through unchanged, whether it is a register or a constant.
        return new PreparedLines("macro result=" + op1 + ",_ia32_in" + s + ",port=" +
                op2);
    }
}
