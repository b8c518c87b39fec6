/*
 * Rewrites the x87 BCD load and store (the `e.fbld` and `e.fbstp` mnemonics the pattern accepts)
 * into one macro call each. Each call is followed by an FPU stack adjustment and by status-flag
 * markers that leave C1 unmodelled and C0, C2 and C3 undefined.
 */
package obrilia;

import java.util.List;

public class BcdRule extends FpuHandlerBase {
    protected BcdRule() {
        super("^[e]\\.fb(ld|stp)$");
    }

    @Override
    public PreparedLines expand(final List lines, final int currentLine, final AsmLine line) {
        assert line.operands.length == 1;

        // The store form converts st0 into the memory operand and then pops. The load form
        // converts the operand into fpu_tmp_reg, which is then pushed to become the new st0.
        if(line.mnemonic.contains("stp")) {
            return new PreparedLines("macro _ia32_storeAsBcdInteger,value=st0,dest=" + line.operands[0],
                new Object[] {
                    "fpop",
                    "undef fpu_sw_c0",
                    "notmodel fpu_sw_c1",
                    "undef fpu_sw_c2",
                    "undef fpu_sw_c3",
                }
            );
        }

        return new PreparedLines("macro result=fpu_tmp_reg,_ia32_loadBcdInteger,src=" + line.operands[0],
            new Object[] {
                "fpush fpu_tmp_reg",
                "undef fpu_sw_c0",
                "notmodel fpu_sw_c1",
                "undef fpu_sw_c2",
                "undef fpu_sw_c3",
            }
        );
    }
}
