/*
 * Expands blsmsk into a branching sequence. For a nonzero source it computes source XOR (source-1)
 * in a scratch register and copies that to dest; for a zero source it writes all ones. Both paths
 * meet at Lexit, where the shared flag updates run.
 */
package obrilia;

import java.util.List;

public class BlsmskRule extends FpuHandlerBase {
    final IntelMacroTable context;

    protected BlsmskRule(final IntelMacroTable context) {
        super("^blsmsk$");
        this.context = context;
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 2 : line;
        final String dest = line.operands[0];
        final String source = line.operands[1];

        final int size = this.context.operandSize(line);
        // The scratch register has the operand's width, so the dec and xor act at the same width
        // as dest.
        final String temp = this.context.registers.registerName(ReturnRegister.PUBLIC_1, size);

        // Flags are saved before the test and restored on each branch, so the test's own flag
        // effects don't leak. Example: source 0b1000 gives 0b0111 ^ 0b1000 = 0b1111. Source 0
        // gives 0 - 1, all ones, with sign and carry set.
        return new PreparedLines("saveflags",
            new Object[] {
                "test " + source + "," + source,
                "jz Lzero",

                // !zero
                "restoreflags",
                "mov " + temp + "," + source,
                "~dec " + temp,
                "~xor " + temp + "," + source,
                "mov " + dest + "," + temp,

                "updateszp " + dest,

                "setflag c,0",
                "jmp Lexit",
                // zero
                "Lzero: restoreflags",
                "mov " + dest + ",0x0",
                "~dec " + dest,
                "setflag s,1",
                "setflag c,1",
                "jmp Lexit",
                // exit
                "Lexit: synnop",
                "setflag z,0",
                "setflag o,0",
                "undef eflags_af",
                "undef eflags_pf",
            }
        );
    }
}
