/*
 * Expands cneg into branches: when cond holds, rd gets the negation of rn at L1; otherwise the
 * fall-through copies rn and jumps to L2, the join marker tagged cneg.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class CnegRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    protected CnegRewriter(ArmPeepholeRules owner) {
        super("^cneg$");
        this.owner = owner;
    }

    @Nullable
    @SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable"})
    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        assert fragment.operands.length == 3;
        // cneg Xd,Xn,EQ
        String rd = fragment.operands[0];
        String rn = fragment.operands[1];
        String cond = fragment.operands[2];
        AsmBuilder ret = new AsmBuilder();
        ret.addLines("b." + cond + " L1");
        ret.addLines("mov " + rd + "," + rn);
        ret.addLines("b L2");
        // Only the taken branch reaches this neg; for example, with cond eq and Z set, rd becomes
        // 0 minus rn.
        ret.addLines("L1: neg " + rd + "," + rn);
        ret.addLines("L2: synnop cneg");
        return ret;
    }
}
