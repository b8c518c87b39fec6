/*
 * Replaces one specific bl with a return: only a call whose target operand is "0xde0(loc)" at
 * address 0x145c is rewritten, and every other bl is left alone by returning null.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class ReturnStubRewriter extends LocalOperandPattern2 {

    final ArmPeepholeRules owner;

    protected ReturnStubRewriter(ArmPeepholeRules owner) {
        super("^bl$");
        this.owner = owner;
    }

    @Nullable
    @Override
    protected AsmBuilder rewrite(List lines, int index, AsmLine fragment) {
        assert fragment.operands.length == 1;
        String subroutine = fragment.operands[0];
        if (subroutine.equals("0xde0(loc)") && fragment.getAddress().address == 0x145c) {
            // rewrite as return instruction
            return new AsmBuilder(fragment.formatText(false), "ret");
        }
        return null;
    }
}
