/*
 * Expands cinv into branches: when cond holds, rd gets the bitwise NOT of rn at L1; otherwise the
 * fall-through copies rn, then jumps past L1 to the L2 marker.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class CinvRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    protected CinvRewriter(ArmPeepholeRules owner) {
        super("^cinv$");
        this.owner = owner;
    }

    @Nullable
    @SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable"})
    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        assert fragment.operands.length == 3;
        // cinv Xd,Xn,EQ
        String rd = fragment.operands[0];
        String rn = fragment.operands[1];
        String cond = fragment.operands[2];
        AsmBuilder ret = new AsmBuilder();
        // The unconditional b L2 keeps the false path from also running the mvn at L1.
        ret.addLines("b." + cond + " L1");
        ret.addLines("mov " + rd + "," + rn);
        ret.addLines("b L2");
        ret.addLines("L1: mvn " + rd + "," + rn);
        ret.addLines("L2: synnop cinv");
        return ret;
    }
}
