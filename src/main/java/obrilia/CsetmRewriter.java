/*
 * Expands csetm into branches that leave all ones in rd when cond holds and zero otherwise, using
 * the zero register as the source of both moves.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class CsetmRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    protected CsetmRewriter(ArmPeepholeRules owner) {
        super("^csetm$");
        this.owner = owner;
    }

    @Nullable
    @SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable"})
    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        assert fragment.operands.length == 2;
        // csetm Xd,EQ
        String rd = fragment.operands[0];
        String cond = fragment.operands[1];
        // The zero register name matches rd's width, so a w destination reads wzr and any other
        // reads xzr.
        String xzr = rd.startsWith("w") ? "wzr" : "xzr";
        AsmBuilder ret = new AsmBuilder();
        ret.addLines("b." + cond + " L1");
        ret.addLines("mov " + rd + "," + xzr);
        ret.addLines("b L2");
        ret.addLines("L1: mvn " + rd + "," + xzr);
        ret.addLines("L2: synnop csetm");
        return ret;
    }
}
