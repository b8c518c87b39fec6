/*
 * Recognises tst.b on a post-incremented (x)+ operand followed by a bne back to that same tst.b, a
 * byte scan loop. It replaces the loop with a strlen macro and advances the operand one past the
 * result.
 */
package obrilia;

import java.util.List;

public class MacroLengthRule extends LocalOperandPattern {
    final M68kOptimizer context;

    protected MacroLengthRule(M68kOptimizer context) {
        super("^tst.b$", 1);
        this.context = context;
    }

    @Override
    public PreparedLines apply(List lines, int lineIndex, AsmLine currLine) {
        assert currLine.operands.length == 1;
        AsmLine nextLine = (AsmLine)lines.get(lineIndex + 1);

        if(!nextLine.mnemonic.startsWith("bne")) return null;
        // Only the address field is compared, so the bne must loop back to this exact test.
        if(currLine.getAddress().address != ((CodeAddress)nextLine.getTargets().get(0)).address) return null;

        String op = stripParens(currLine.operands[0]);
        if(op == null) return null;

        assert(context.symbols.isKnown(op)) : op;

        return new PreparedLines(1, "macro len=t0,_strlen,s=" + op,
            "add.l #1,t0",
            "add.l t0," + op,
            "undefFlags"
        );
    }

    private String stripParens(String operand) {
        if(!(operand.startsWith("(") && operand.endsWith(")+")))
            return null;
        // For example, (a0)+ becomes a0.
        return operand.substring(1, operand.length()-2);
    }
}
