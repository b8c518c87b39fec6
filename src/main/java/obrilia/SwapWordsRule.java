/*
 * Replaces swap with a copy shifted left 16 bits ORed into the operand shifted right 16 bits,
 * exchanging its halves, and marks flags undefined.
 */
package obrilia;

import java.util.List;

public class SwapWordsRule extends LocalOperandPattern {
    protected SwapWordsRule() {
        super("^swap$");
    }

    @Override
    public PreparedLines apply(List lines, int index, AsmLine currLine) {
        assert currLine.operands.length == 1;
        return new PreparedLines("move.l " + currLine.operands[0] + ",t0",
            "lsl.l #16,t0",
            "lsr.l #16," + currLine.operands[0],
            "or.l t0," + currLine.operands[0],
            "undefFlags");
    }
}
