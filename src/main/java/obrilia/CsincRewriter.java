package obrilia;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Expands csinc into branches: rd gets rn when cond holds, otherwise rm plus one.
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
        // Unlike cinc, the two paths read different sources: rm, incremented, on the fall-through
        // (cond false), and rn at L1.
        ret.addLines("b." + cond + " L1");
        ret.addLines("add " + rd + "," + rm + ",#0x1");
        ret.addLines("b L2");
        ret.addLines("L1: mov " + rd + "," + rn);
        ret.addLines("L2: synnop csinc");
        return ret;
    }
}
