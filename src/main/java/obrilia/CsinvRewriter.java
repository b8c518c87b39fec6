package obrilia;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Expands csinv into branches: rd gets rn when cond holds, otherwise the bitwise NOT of rm.
 */
class CsinvRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    protected CsinvRewriter(ArmPeepholeRules owner) {
        super("^csinv$");
        this.owner = owner;
    }

    @Nullable
    @SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable"})
    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        assert fragment.operands.length == 4;
        // csinv Xd,Xn,Xm,EQ
        String rd = fragment.operands[0];
        String rn = fragment.operands[1];
        String rm = fragment.operands[2];
        String cond = fragment.operands[3];
        AsmBuilder ret = new AsmBuilder();
        // The fall-through handles the false case, so the inverted rm sits there and rn sits at
        // L1.
        ret.addLines("b." + cond + " L1");
        ret.addLines("mvn " + rd + "," + rm);
        ret.addLines("b L2");
        ret.addLines("L1: mov " + rd + "," + rn);
        ret.addLines("L2: synnop csinv");
        return ret;
    }
}
