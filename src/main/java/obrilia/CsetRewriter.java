/*
 * Expands cset into branches that leave 1 in rd when cond holds and 0 otherwise, joining at the L2
 * marker.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class CsetRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    protected CsetRewriter(ArmPeepholeRules owner) {
        super("^cset$");
        this.owner = owner;
    }

    @Nullable
    @SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable"})
    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        assert fragment.operands.length == 2;
        // cset Xd,EQ
        String rd = fragment.operands[0];
        String cond = fragment.operands[1];
        AsmBuilder ret = new AsmBuilder();
        ret.addLines("b." + cond + " L1");
        // The fall-through is the false case, so it writes #0 and jumps over the L1 store of #1.
        ret.addLines("mov " + rd + ",#0");
        ret.addLines("b L2");
        ret.addLines("L1: mov " + rd + ",#1");
        ret.addLines("L2: synnop cset");
        return ret;
    }
}
