/*
 * Lowers fcmov into a conditional jump over an fmov. The condition suffix is mapped to a jump
 * condition, the taken path moves source into dest, and both paths meet at L_exit.
 */
package obrilia;

import java.util.List;

public class FcmovRule extends FpuHandlerBase {
    protected FcmovRule() {
        super("^fcmov.*$");
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 2 : line;
        final String dest = line.operands[0];
        final String source = line.operands[1];

        String condition = line.mnemonic.replaceAll("^fcmov", "");
        // Suffixes run up to three letters because of forms such as nbe.
        assert condition.length() == 1 || condition.length() == 2 || condition.length() == 3;

        // fcmov uses its own condition suffixes; map them to the conditional jump names
        if(condition.equals("nb")) {
            condition = "ae";
        } else if(condition.equals("e")) {
            condition = "z";
        } else if(condition.equals("ne")) {
            condition = "nz";
        } else if(condition.equals("nbe")) {
            condition = "a";
        } else if(condition.equals("u")) {
            condition = "p";
        } else if(condition.equals("nu")) {
            condition = "np";
        }

        // Suffixes not remapped, such as b and be, already match jump names and pass through
        // unchanged. Example: fcmovnbe gives "ja L_update" and fcmovb gives "jb L_update".
        final PreparedLines res = new PreparedLines("j" + condition + " L_update");
        res.addLines(new Object[] {
            "jmp L_exit",
            "L_update: synnop by fcmov",
            "fmov " + dest + "," + source,
            "L_exit: synnop by fcmov",
        });

        return res;
    }
}
