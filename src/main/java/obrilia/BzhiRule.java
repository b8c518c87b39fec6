/*
 * Expands bzhi, which keeps only the source's bits below an index taken from the third operand.
 * The index is compared with the highest bit number of the operand size. An in-range index calls
 * an extract macro and clears carry; a larger one copies the source whole and sets carry.
 */
package obrilia;

import java.util.List;

public class BzhiRule extends FpuHandlerBase {
    final IntelMacroTable context;

    protected BzhiRule(final IntelMacroTable context) {
        super("^bzhi$");
        this.context = context;
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 3 : line;
        final String dest = line.operands[0];
        final String source = line.operands[1];
        final String pos_8 = line.operands[2];

        final int size = this.context.operandSize(line);
        // This is the highest bit index, in hex, used by the compare. Example: size 4 gives 4*8-1
        // = 31, written "1f", so the line becomes cmp temp,0x1f.
        final String pos_32 = Integer.toHexString(size * 8 - 1);

        final String temp = this.context.registers.registerName(ReturnRegister.PUBLIC_1, size);
        final String l = AbstractCallEmitter.suffixOf(size);


        // Only the low byte of the index counts, hence the 0xff mask. ja is an unsigned test, so
        // an index of 32 on a 4-byte operand takes L_tooBig. Flags are saved around the compare so
        // it does not disturb the result flags.
        return new PreparedLines("mov " + temp + "," + pos_8,
            new Object[] {
                "~and " + temp + ",0xff",
                "saveflags",
                "cmp " + temp + ",0x" + pos_32,

                "ja L_tooBig",
                "restoreflags",
                "macro newV=" + dest + ",_ia32_extractBits2" + l + ",v=" + source + ",len=" + temp,
                "setflag c,0",
                "jmp Lexit",

                "L_tooBig: restoreflags",
                "mov " + dest + "," + source,
                "setflag c,1",
                "jmp Lexit",

                "Lexit: synnop",
                "updateszp " + dest,
                "setflag o,0",
                "undef eflags_af",
                "undef eflags_pf",
            }
        );
    }
}
