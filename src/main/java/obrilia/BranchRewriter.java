/*
 * Handles br instructions by recording a transformation for their address rather than replacing
 * the instruction text.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class BranchRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    protected BranchRewriter(ArmPeepholeRules owner) {
        super("^br$");
        this.owner = owner;
    }

    @Nullable
    @SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable"})
    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        // br X16
        // br X17
        CodeAddress addr = fragment.getAddress();
        // An existing JMP_TO_REFLECT entry wins; any other kind, or none, gets a JMP_TO_JSR entry
        // tagged "auto", and no replacement lines are built.
        if (owner.transformations.getTransformationKind(addr) != TransformType.JMP_TO_REFLECT)
            owner.transformations.addTransformation(new UserInputTransform("auto", addr, TransformType.JMP_TO_JSR));
        return null;
    }
}
