/*
 * A rewriter whose pattern is a phrase rather than an instruction mnemonic, and whose rewrite
 * always returns null, so it produces no replacement.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class SkipRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    protected SkipRewriter(ArmPeepholeRules owner) {
        super("^does not exists$");
        this.owner = owner;
    }

    @Nullable
    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        return null;
    }
}
