package obrilia;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Expands csinv into branches: rd gets the bitwise NOT of rm when cond holds, otherwise rn.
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
        // The fall-through handles the false case, so rn sits there and the inverted rm sits at
        // L1.
        ret.addLines("b." + cond + " L1");
        ret.addLines("mov " + rd + "," + rn);
        ret.addLines("b L2");
        ret.addLines("L1: mvn " + rd + "," + rm);
        ret.addLines("L2: synnop csinv");
        return ret;
    }
}
