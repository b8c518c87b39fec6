/*
 * Expands cinc into branches: when cond holds, rd gets rn plus one at L1; otherwise the
 * fall-through copies rn unchanged, and both paths meet at the L2 marker.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class CincRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    protected CincRewriter(ArmPeepholeRules owner) {
        super("^cinc$");
        this.owner = owner;
    }

    @Nullable
    @SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable"})
    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        assert fragment.operands.length == 3;
        // cinc Xd,Xn,EQ
        String rd = fragment.operands[0];
        String rn = fragment.operands[1];
        String cond = fragment.operands[2];
        AsmBuilder ret = new AsmBuilder();
        // The fall-through runs only when cond is false, so it must skip L1 with the jump to L2.
        ret.addLines("b." + cond + " L1");
        ret.addLines("mov " + rd + "," + rn);
        ret.addLines("b L2");
        ret.addLines("L1: add " + rd + "," + rn + ",#0x1");
        ret.addLines("L2: synnop cinc");
        return ret;
    }
}
