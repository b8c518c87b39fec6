/*
 * Replaces bswap on a register with a single in-place macro call whose variant is chosen by the
 * operand size.
 */
package obrilia;

import java.util.List;

public class BswapRule extends FpuHandlerBase {
    final IntelMacroTable context;

    protected BswapRule(final IntelMacroTable context) {
        super("^bswap$");
        this.context = context;
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 1 : line;
        final String register = line.operands[0];

        final int size = this.context.operandSize(line);
        // The suffix derived from the operand size picks the macro, so each operand width calls
        // its own byte-swap variant.
        final String sizeSuffix = AbstractCallEmitter.suffixOf(size);

        return new PreparedLines("macro result=" + register + ",_ia32_bswap" + sizeSuffix + ",value=" + register);
    }
}
