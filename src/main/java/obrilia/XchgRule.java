/*
 * Expands xchg, with or without lock, into three moves through a scratch register of the operand
 * size.
 */
package obrilia;

import java.util.List;

public class XchgRule extends FpuHandlerBase {
    final IntelMacroTable context;

    protected XchgRule(final IntelMacroTable context) {
        super("^(lock )?[bwlq][.]xchg$");
        this.context = context;
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 2;
        final String op1 = line.operands[0];
        final String op2 = line.operands[1];

        final int size = this.context.operandSize(line);
        final String temp = this.context.registers.registerName(ReturnRegister.PUBLIC_1, size);

        // The first operand is saved to temp before it is overwritten. Example: with operands eax
        // and ebx, temp takes eax, eax takes ebx, and ebx takes temp.
        return new PreparedLines("mov " + temp + "," + op1,
            new Object[] {
                "mov " + op1 + "," + op2,
                "mov " + op2 + "," + temp,
            }
        );
    }
}
