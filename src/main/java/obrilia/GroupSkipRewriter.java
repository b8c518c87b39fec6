/*
 * Its pattern is a phrase rather than a mnemonic, and rewrite always returns null, so its work
 * happens in onStart, which hands the whole line list and the name set to the owner's
 * extractTransformations.
 */
package obrilia;

import java.util.List;
import java.util.Set;

class GroupSkipRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    final private Set names;

    GroupSkipRewriter(ArmPeepholeRules owner, Set names) {
        super("^does not exists$");
        this.owner = owner;
        this.names = names;
    }

    @Override
    protected void onStart(List lines) {
        owner.extractTransformations(lines, names);
    }

    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        return null;
    }
}
