package obrilia;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Expands csinc into branches: rd gets rm plus one when cond holds, otherwise rn.
 */
class CsincRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    protected CsincRewriter(ArmPeepholeRules owner) {
        super("^csinc$");
        this.owner = owner;
    }

    @Nullable
    @SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable"})
    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        assert fragment.operands.length == 4;
        // csinc Xd,Xn,Xm,EQ
        String rd = fragment.operands[0];
        String rn = fragment.operands[1];
        String rm = fragment.operands[2];
        String cond = fragment.operands[3];
        AsmBuilder ret = new AsmBuilder();
        // Unlike cinc, the two paths read different sources: rn on the fall-through, and rm,
        // incremented, at L1.
        ret.addLines("b." + cond + " L1");
        ret.addLines("mov " + rd + "," + rn);
        ret.addLines("b L2");
        ret.addLines("L1: add " + rd + "," + rm + ",#0x1");
        ret.addLines("L2: synnop csinc");
        return ret;
    }
}
