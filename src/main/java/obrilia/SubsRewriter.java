/*
 * Splits subs into a cmp on the two source operands followed by a plain sub into the destination.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class SubsRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    protected SubsRewriter(ArmPeepholeRules owner) {
        super("^subs$");
        this.owner = owner;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        assert fragment.operands.length == 3;
        AsmBuilder ret = new AsmBuilder();
        // The compare comes first, reading the sources before sub writes rd, so the flags stay
        // correct even when rd is also a source.
        ret.addLines("cmp " + fragment.operands[1] + "," + fragment.operands[2]);
        ret.addLines("sub " + fragment.operands[0] + "," + fragment.operands[1] + "," + fragment.operands[2]);
        return ret;
    }
}
