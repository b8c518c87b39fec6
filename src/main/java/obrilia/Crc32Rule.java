/*
 * Lowers crc32 to one macro that updates the state held in the first operand with the data in the
 * second.
 */
package obrilia;

import java.util.List;

public class Crc32Rule extends FpuHandlerBase {
    final IntelMacroTable context;

    protected Crc32Rule(IntelMacroTable context) {
        super("^crc32$");
        this.context = context;
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 2;
        final String register = line.operands[0];
        final String register2 = line.operands[1];

        // The width comes from the input operand, not the state register, so the macro variant
        // follows the size of the data being folded in.
        final int size = this.context.registers.sizeOf(register2);

        return new PreparedLines("macro newState=" + register + ",_ia32_crc32c" + AbstractCallEmitter.suffixOf(size) + ",state=" + register + ",input=" + register2);
    }
}
