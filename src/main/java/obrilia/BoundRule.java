package obrilia;

import java.util.List;

public class BoundRule extends FpuHandlerBase {
    final IntelMacroTable context;

    protected BoundRule(final IntelMacroTable context) {
        super("^bound$");
        this.context = context;
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 2 : line;
        final String register = line.operands[0];
        final String mem = line.operands[1];
        assert mem.startsWith("ds:");


        final int size = this.context.registers.sizeOf(register);
        // Only 16- and 32-bit register operands are handled; the bounds pair is read as two values
        // one operand size apart from the address loaded by lea.
        assert size == 2 || size == 4;
        final boolean is16 = size == 2;

        final String prefix = is16 ? "" : "e";
        final String l = is16 ? "W" : "L";

        // The address goes into a scratch register first so both bounds are read from the same
        // computed location.
        return new PreparedLines("lea " + prefix + "tp," + mem,
            new Object[] {
                "mov " + prefix + "up,ds:[" + prefix + "tp]",
                "mov " + prefix + "vp,ds:[" + prefix + "tp+0x" + size + "]",
                "macro _ia32_checkBounds" + l + ",value=" + register + ",lower=" + prefix + "up,upper=" + prefix + "vp",
            }
        );
    }
}
