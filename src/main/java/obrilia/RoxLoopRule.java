/*
 * Expands rotate-with-extend instructions into single-bit rotates.
 */
package obrilia;

import java.util.List;

public class RoxLoopRule extends LocalOperandPattern {
    protected RoxLoopRule() {
        super("^rox.*$");
    }

    @Override
    public PreparedLines apply(List lines, int lineIndex, AsmLine currLine) {
        assert currLine.operands.length == 2;
        // A count of one is already the target form, so the line is left unchanged.
        if("#$1".equals(currLine.operands[0])) return null;
        if(currLine.operands[0].startsWith("#")) {
            assert currLine.operands[0].startsWith("#$");
            // For example, roxl.w #$3,d0 becomes three copies of roxl.w #$1,d0.
            int n = Integer.parseInt(currLine.operands[0].substring(2), 16);
            assert (n > 0) && (n < 32);
            PreparedLines output = new PreparedLines();
            for(int i=0; i<n; i++) {
                output.addLines(currLine.mnemonic + " #$1," + currLine.operands[1]);
            }
            return output;
        } else {
            // A count held in a register emits a run-time loop instead. With a count of 2, t0 goes
            // to 1 and rotates, then to 0 and rotates, then to -1 and exits.
            assert currLine.mnemonic.endsWith(".l");

            PreparedLines output = new PreparedLines();
            // saveflags and restoreflags keep the loop's sub and tst from disturbing the flags
            // that the rotates read and set.
            output.addLines("saveflags");
            output.addLines("move.l " + currLine.operands[0] + ",t0");
            output.addLines("L1: sub.l #$1,t0");
            output.addLines("tst.l t0");
            output.addLines("bmi L2");
            output.addLines("restoreflags");
            output.addLines(currLine.mnemonic + " #$1," + currLine.operands[1]);
            output.addLines("saveflags");
            output.addLines("bra L1");
            output.addLines("L2: restoreflags");
            return output;
        }
    }
}
