package obrilia;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Expands csneg into branches: rd gets the negation of rm when cond holds, otherwise rn.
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
        // The fall-through copies rn; L1 negates rm. The join marker is tagged "csinc", not
        // "csneg".
        ret.addLines("b." + cond + " L1");
        ret.addLines("mov " + rd + "," + rn);
        ret.addLines("b L2");
        ret.addLines("L1: neg " + rd + "," + rm);
        ret.addLines("L2: synnop csinc");
        return ret;
    }
}
