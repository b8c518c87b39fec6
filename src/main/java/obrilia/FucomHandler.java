package obrilia;

import java.util.List;

/**
 * Float 'unordered' compare. The only difference from fcom is that comparing quiet NaNs
 * does not signal an invalid-operand exception.
 */
public class FucomHandler extends FpuHandlerBase {
    protected FucomHandler() {
        super("^fucomp?p?$");
    }

    @Override
    public PreparedLines expand(List lines, int index, AsmLine line) {
        // Only fucompp has no operands; it compares st0 with st1 and then pops twice.
        if (line.operands.length == 0) {
            assert line.mnemonic.equals("fucompp");

            return new PreparedLines("fucom st0,st1", "fpop", "fpop");
        } else {
            assert line.operands.length == 1;

            // endsWith is checked for fucom before fucomp; fucomp does not end with "fucom", so
            // the two branches never overlap.
            if (line.mnemonic.endsWith("fucom"))
                return new PreparedLines("fucom st0," + line.operands [0]);
            else if (line.mnemonic.endsWith("fucomp"))
                return new PreparedLines("fucom st0," + line.operands [0], "fpop");
            else return null;
        }
    }

}
