/*
 * Expands blsr, which clears the lowest set bit of the source into dest. The nonzero path finds
 * that bit's position with a macro, copies source to dest and clears the bit there. The zero path
 * copies source unchanged and sets zero and carry. Both paths meet at Lexit for the common flag
 * updates.
 */
package obrilia;

import java.util.List;

public class BlsrRule extends FpuHandlerBase {
    final IntelMacroTable context;

    protected BlsrRule(final IntelMacroTable context) {
        super("^blsr$");
        this.context = context;
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 2 : line;
        final String dest = line.operands[0];
        final String source = line.operands[1];

        final int size = this.context.operandSize(line);
        final String temp = this.context.registers.registerName(ReturnRegister.PUBLIC_1, size);
        // The size suffix selects the width-specific variants of both bit macros.
        final String l = AbstractCallEmitter.suffixOf(size);

        // The zero test must come before the find macro, whose argument is named notZeroV.
        // Example: source 0b1100 gives position 2, so dest becomes 0b1000 and carry is cleared.
        return new PreparedLines("saveflags",
            new Object[] {
                "test " + source + "," + source,
                "jz Lzero",

                // !zero
                "restoreflags",
                "macro pos=" + temp + ",_ia32_findLeastSignificantBitSet" + l + ",notZeroV=" + source,
                "mov " + dest + "," + source,
                "macro result=" + dest + ",_clearBit" + l + ",value=" + dest + ",bitNo=" + temp,

                "updateszp " + dest,

                "setflag c,0",
                "jmp Lexit",
                // zero
                "Lzero: restoreflags",
                "mov " + dest + "," + source,
                "setflag z,1",
                "setflag s,0",
                "setflag c,1",
                "jmp Lexit",
                // exit
                "Lexit: synnop",
                "setflag o,0",
                "undef eflags_af",
                "undef eflags_pf",
            }
        );
    }
}
