/*
 * Expands csel into branches: when cond holds, rd gets rn at L1; otherwise the fall-through copies
 * rm, then jumps to L2 so the two moves never both run.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class CselRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    protected CselRewriter(ArmPeepholeRules owner) {
        super("^csel$");
        this.owner = owner;
    }

    @Nullable
    @SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable"})
    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        assert fragment.operands.length == 4;
        // csel Xd,Xn,Xm,EQ
        String rd = fragment.operands[0];
        String rn = fragment.operands[1];
        String rm = fragment.operands[2];
        String cond = fragment.operands[3];
        AsmBuilder ret = new AsmBuilder();
        ret.addLines("b." + cond + " L1");
        // Operand order matters: the false case takes the third operand rm, so swapping rn and rm
        // here would invert the selection.
        ret.addLines("mov " + rd + "," + rm);
        ret.addLines("b L2");
        ret.addLines("L1: mov " + rd + "," + rn);
        ret.addLines("L2: synnop csel");
        return ret;
    }
}
