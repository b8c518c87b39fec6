/*
 * Expands a conditional compare (ccmp or ccmn) into explicit branches. When cond fails, the four
 * flags are set from the immediate nzcv operand. When it holds, the second operand is moved into a
 * scratch register, negated for ccmn, and compared against the first.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class CcmpRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    protected CcmpRewriter(ArmPeepholeRules owner) {
        super("^ccm[pn]$");
        this.owner = owner;
    }

    @Nullable
    @SuppressWarnings({"UnusedDeclaration", "UnnecessaryLocalVariable"})
    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        assert fragment.operands.length == 4;
        String rn = fragment.operands[0];
        // The scratch register's width follows the first operand, so a w register pairs with
        // i_tmp_w and anything else with i_tmp_x.
        String rntmp = rn.startsWith("w") ? "i_tmp_w" : "i_tmp_x";
        // ccmp rn,rm,nzcv,cc
        // ccmn rn,rm,nzcv,cc
        String op2 = fragment.operands[1];
        String nzvc = fragment.operands[2];
        String cond = fragment.operands[3];
        AsmBuilder ret = new AsmBuilder();
        ret.addLines("b." + cond + " L1");
        assert nzvc.startsWith("#0x");
        // The mask is read as hex after "#0x"; for example #0x6 gives s=6, so z and c are set and
        // n and v are cleared.
        int s = Integer.parseInt(nzvc.substring(3), 16);
        assert s >= 0 && s < 16;
        final boolean n = (s & 8) != 0;
        final boolean z = (s & 4) != 0;
        final boolean c = (s & 2) != 0;
        final boolean v = (s & 1) != 0;
        ret.addLines("setflag v,#" + (v ? 1 : 0));
        ret.addLines("setflag c,#" + (c ? 1 : 0));
        ret.addLines("setflag z,#" + (z ? 1 : 0));
        ret.addLines("setflag n,#" + (n ? 1 : 0));
        ret.addLines("b L2");
        ret.addLines("L1: synnop ccmp");
        ret.addLines("mov " + rntmp + "," + op2);
        if (fragment.mnemonic.equals("ccmn"))
            ret.addLines("neg " + rntmp + "," + rntmp);
        ret.addLines("cmp " + rn + "," + rntmp);
        ret.addLines("L2: synnop ccmp");
        return ret;
    }
}
