/*
 * Shared expansion for x87 arithmetic rules that differ only by mnemonic. It parses the operand
 * variant and emits one "f<op>" line on st0 or on the given registers, loading a memory operand
 * into fpu_tmp_e first. It then emits the pops the variant needs and marks the condition flags.
 */
package obrilia;

import java.util.List;

public abstract class FpuArithRule extends FpuHandlerBase {
    private final String mnemonic;
    final IntelMacroTable context;

    protected FpuArithRule(IntelMacroTable context, String mnemonic) {
        // The pattern allows an optional size prefix, an optional "i" and any suffix. For add, it
        // matches fadd, fiadd and "l.fadd".
        super("^([lwq]\\.)?fi?" + mnemonic + ".*$");
        this.context = context;
        this.mnemonic = mnemonic;
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        String realMnemonic = mnemonic;
        // A reverse form keeps its "r". Example: with sub, "fsubrp" contains "subr", so
        // realMnemonic becomes "subr".
        if(line.mnemonic.contains(mnemonic + "r")) {
            realMnemonic += "r";
        }

        final OperandInfo2 info = this.context.parseVariant(line, realMnemonic);
        final PreparedLines args = new PreparedLines();

        if(info.type.isMemory()) {
            // memory operand is loaded first; the operation then uses fpu_tmp_e
            this.context.emitLoad(args, info, line.operands[0]);
            args.addLines("f" + realMnemonic + " st0,fpu_tmp_e");
        } else if(info.type == OperandType2.SingleOperand_Register) {
            args.addLines("f" + realMnemonic + " st0," + line.operands[0]);
        } else if(info.type == OperandType2.TwoOperands && !info.needsPop()) {
            // A two-operand form that needs no pop is not expanded and returns null.
            return null;
        } else if(info.type == OperandType2.TwoOperands) {
            args.addLines("f" + realMnemonic + " " + line.operands[0] + "," + line.operands[1]);
        } else {
            throw new RuntimeException();
        }

        // Pops are emitted after the operation, so the result is computed before the stack
        // shrinks.
        info.emitPops(args);

        args.addLines(new Object[] {
            "undef fpu_sw_c0",
            "notmodel fpu_sw_c1",
            "undef fpu_sw_c2",
            "undef fpu_sw_c3",
        });
        return args;
    }
}
