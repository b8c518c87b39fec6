/*
 * Expands cmpxchg into a compare and two branches. If the accumulator equals the memory value, the
 * register operand is stored to memory; otherwise the memory value is loaded into the accumulator.
 * The first operand must be the register and the second must be memory.
 */
package obrilia;

import java.util.List;

public class CmpxchgRule extends FpuHandlerBase {
    final IntelMacroTable context;

    protected CmpxchgRule(final IntelMacroTable context) {
        super("^[bwlq]\\.cmpxchg$");
        this.context = context;
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 2 : line;
        final String register = line.operands[0];
        final String mem = line.operands[1];
        assert this.context.registers.isMemory(mem);

        final int size = this.context.operandSize(line);
        final String temp = this.context.registers.registerName(ReturnRegister.PUBLIC_1, size);
        // The accumulator name is resized from al to the operand size, so a wider cmpxchg compares
        // against the accumulator of matching width.
        final String al = this.context.registers.registerName("al", size);

        // The memory operand is copied first so its value stays readable after the branches overwrite
        // it.
        return new PreparedLines("mov " + temp + "," + mem,
            new Object[] {
                "cmp " + al + "," + temp,
                "jz L1",
                "mov " + al + "," + temp,
                "jmp L2",
                "L1: mov " + mem + "," + register,
                "L2: synnop cmpxchg",
            }
        );
    }
}
