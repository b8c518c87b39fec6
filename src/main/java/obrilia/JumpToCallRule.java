/*
 * Rewrites jump lines according to the transformation kind that the shared optimizer context
 * records for each line's address. A jump to a known function becomes a call followed by a return.
 * A direct unconditional jump becomes a reflect line. A line flagged for insertion is kept and
 * gets a call to the following line appended. Each rewrite suppresses its address in the context,
 * and the call-based rewrites begin with a synnop transformed marker.
 */
package obrilia;

import java.util.List;
import java.util.Set;

public class JumpToCallRule extends LocalOperandPattern {
    final M68kOptimizer context;
    private final Set knownFunctions;

    protected JumpToCallRule(M68kOptimizer context, Set knownFunctions) {
        super("^.*$", 1);
        this.context = context;
        this.knownFunctions = knownFunctions;
    }

    @Override
    public PreparedLines apply(List lines, int lineIndex, AsmLine currLine) {
        TransformType transform = context.transforms.getTransformationKind(currLine.getAddress());
        if(transform == TransformType.NONE) {
            context.transforms.suppressTransformation(currLine.getAddress());
            return null;
        }
        // A synnop transformed line is the marker this rule puts at the head of its own output, so
        // reaching one means the rewrite already happened and must not repeat.
        if(currLine.getKind().isSynNop() && (currLine.operands.length == 1) && currLine.operands[0].equals("transformed")) {
            context.transforms.suppressTransformation(currLine.getAddress());
            return null;
        }

        if(transform == TransformType.JMP_TO_JSR) {
            assert currLine.getKind().isJump() : ("Have a transformation for a non jump line: " + currLine + " " + transform);

            CodeAddress target = null;
            // Only the first target is used. A jump with no targets is an error, whereas an
            // invalid target just leaves the line unchanged and unsuppressed.
            if(!currLine.getTargets().isEmpty())
                target = (CodeAddress)currLine.getTargets().get(0);
            if(target == null)
                throw new IllegalArgumentException("Failed to find target in " + currLine);
            if(!target.isValid())
                return null;
            if(!knownFunctions.contains(target)) // can't do a jump-to-call unless it's a known call
                return null;
            PreparedLines transformed = new PreparedLines();
            if(currLine.getKind().isUnconditional()) {
                transformed.addLines("synnop transformed", "popd #$4", "jsr " + currLine.operands[0], "rts");
            } else {
                transformed.addLines("synnop transformed");
                transformed.addLines(currLine.mnemonic + " L1");
                transformed.addLines("bra L2");
                transformed.addLines("L1: popd #$4");
                transformed.addLines("jsr " + currLine.operands[0]);
                transformed.addLines("rts");
                transformed.addLines("L2: synnop jump target for JMP_TO_JSR");
            }
            // Lines with invalid or unknown targets return before this point, so their addresses
            // stay unsuppressed.
            context.transforms.suppressTransformation(currLine.getAddress());
            return transformed;
        }
        else if(transform == TransformType.JMP_TO_REFLECT) {
            // An indirect jump has no fixed target to reflect, so it is suppressed and left as it
            // is.
            if(currLine.getKind().isIndirect()) {
                context.transforms.suppressTransformation(currLine.getAddress());
                return null;
            }

            assert currLine.getKind().isJump() : ("Have a transformation for a non jump line: " + currLine + " " + transform);

            CodeAddress target = null;
            assert currLine.getKind().isUnconditional() && (!currLine.getTargets().isEmpty());
            if(!currLine.getTargets().isEmpty())
                target = (CodeAddress)currLine.getTargets().get(0);
            assert target != null : "Problem transforming '" + currLine + "' using " + transform;

            context.transforms.suppressTransformation(currLine.getAddress());
            // For example, a target whose addressHex is 3956c yields the single line reflect
            // $3956c.
            PreparedLines transformed = new PreparedLines("reflect $" + target.addressHex());
            return transformed;
        }
        else if(transform == TransformType.INSERT_JSR) {
            assert !currLine.getKind().endsFlow();
            // we JSR to the next instruction, which must be a known function
            assert lineIndex != lines.size()-1;
            AsmLine nextLine = (AsmLine)lines.get(lineIndex+1);
            // The next line's address has its sub part set to 0 before the lookup. If that address
            // is not a known function, this throws instead of skipping the line.
            CodeAddress nextTarget = nextLine.getAddress().withSub(0);
            if(!knownFunctions.contains(nextTarget)) throw new RuntimeException("Requested " + transform + " in " + currLine + " but next line " + nextLine + " (" + nextTarget + ") is not a known function.");

            context.transforms.suppressTransformation(currLine.getAddress());
            // The original line is kept after the marker, followed by a call to the next line's
            // address and a return.
            PreparedLines transformed = new PreparedLines("synnop transformed", currLine, "jsr $" + nextLine.getAddress().addressHex() + "(loc)", "rts");
            return transformed;
        }
        else {
            // Any other transformation kind has no rewrite here, so it fails loudly.
            throw new RuntimeException("Failed to apply " + transform + " to current line (" + currLine + ")");
        }
    }
}
