/*
 * Expands enter and leave into push, mov, sub and pop steps on the frame and stack pointers. The
 * size prefix picks 16-, 32- or 64-bit register names and the size tag on the push, pop and sub
 * lines.
 */
package obrilia;

import java.util.List;

public class EnterLeaveRule extends FpuHandlerBase {
    protected EnterLeaveRule() {
        super("^[wlq][.](enter|leave)$");
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        final String base;
        final String stack;
        final String type;

        if(line.mnemonic.startsWith("w.")) {
            base = "bp";
            stack = "sp";
            type = "w";
        } else if(line.mnemonic.startsWith("l.")) {
            base = "ebp";
            stack = "esp";
            type = "l";
        } else if(line.mnemonic.startsWith("q.")) {
            base = "rbp";
            stack = "rsp";
            type = "q";
        } else {
            throw new RuntimeException();
        }

        if(line.mnemonic.endsWith("enter")) {
            assert line.operands.length == 2;
            // Only enter with a nesting level of exactly "0x0" is expanded; any other level
            // returns null.
            if(!"0x0".equals(line.operands[1])) {
                return null;
            }

            // Example: "l.enter 0x10,0x0" becomes push ebp, then mov ebp,esp, then sub esp,0x10.
            return new PreparedLines("~" + type + ".push " + base,
                new Object[] {
                    "mov " + base + "," + stack,
                    "~" + type + ".sub " + stack + "," + line.operands[0],
                }
            );
        } else if(line.mnemonic.endsWith("leave")) {
            assert line.operands.length == 0;

            // leave reverses enter. The stack pointer is restored from the base pointer before the
            // pop, so the pop reads the saved base value.
            return new PreparedLines("mov " + stack + "," + base,
                new Object[] {
                    "~" + type + ".pop " + base,
                }
            );
        } else {
            throw new RuntimeException(String.valueOf(line));
        }
    }
}
