package obrilia;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Expands csneg into branches: rd gets rn when cond holds, otherwise the negation of rm.
 */
class CsnegRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    protected CsnegRewriter(ArmPeepholeRules owner) {
        super("^csneg$");
        this.owner = owner;
    }

    @Nullable
    @SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable"})
    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        assert fragment.operands.length == 4;
        // csneg Xd,Xn,Xm,EQ
        String rd = fragment.operands[0];
        String rn = fragment.operands[1];
        String rm = fragment.operands[2];
        String cond = fragment.operands[3];
        AsmBuilder ret = new AsmBuilder();
        // The fall-through (cond false) negates rm; L1 copies rn. The join marker is tagged
        // "csinc", not "csneg".
        ret.addLines("b." + cond + " L1");
        ret.addLines("neg " + rd + "," + rm);
        ret.addLines("b L2");
        ret.addLines("L1: mov " + rd + "," + rn);
        ret.addLines("L2: synnop csinc");
        return ret;
    }
}
