/*
 * Lowers cmov into a conditional jump built from the mnemonic's condition suffix. When the
 * condition holds, control jumps to L_update for a plain mov; otherwise it falls through to jmp
 * L_exit. The mnemonic carries a one-letter size prefix such as "l.".
 */
package obrilia;

import java.util.List;

public class CmovRule extends FpuHandlerBase {
    final IntelMacroTable context;

    protected CmovRule(final IntelMacroTable context) {
        super("^[wlq]\\.cmov.*$");
        this.context = context;
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 2 : line;
        final String dest = line.operands[0];
        final String source = line.operands[1];

        // Stripping the prefix leaves only the condition. Example: "l.cmovnz" gives "nz", so the
        // first line is "jnz L_update".
        final String condition = line.mnemonic.replaceAll("^[wlq]\\.cmov", "");
        assert condition.length() == 1 || condition.length() == 2;

        final PreparedLines res = new PreparedLines("j" + condition + " L_update");

        // In 64-bit mode a 32-bit destination has its upper half cleared even when the move is not
        // taken.
        if(this.context.registers.is64Bit() && this.context.registers.registerSize(dest) == 4) {
            // The 8-byte name of the same register is used so the mask clears the upper 32 bits.
            // It sits before jmp L_exit, so only the not-taken path runs it.
            final String dest64 = this.context.registers.registerName(dest, 8);
            res.addLines(new Object[] {
                "~and " + dest64 + ",0xffffffff",
            });
        }

        res.addLines(new Object[] {
            "jmp L_exit",
            "L_update: synnop by cmov",
            "mov " + dest + "," + source,
            "L_exit: synnop by cmov",
        });

        return res;
    }
}
