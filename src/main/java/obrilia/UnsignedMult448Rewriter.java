/*
 * Rewrites mulx as one unsignedMult448 line fed by the third operand and edx or rdx. Its two
 * results land in temporaries of the operand width and are then moved out.
 */
package obrilia;

import java.util.List;

public class UnsignedMult448Rewriter extends FpuHandlerBase {

    final IntelMacroTable owner;

    protected UnsignedMult448Rewriter(IntelMacroTable owner) {
        super("^mulx$");
        this.owner = owner;
    }

    @Override
    public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
        int width = owner.operandSize(passedLine);
        assert passedLine.operands.length == 3 : passedLine;
        String destLo = passedLine.operands[0];
        // Only a 4-byte width selects edx; every other width uses rdx.
        String destHi = width == 4 ? "edx" : "rdx";
        String comp0 = passedLine.operands[1];
        String comp1 = passedLine.operands[2];

        String tempLo = owner.registers.tempRegister(ReturnRegister.PUBLIC_1, width);
        String tempAdr = owner.registers.tempRegister(ReturnRegister.PUBLIC_2, width);

        // The second temporary goes to the second operand and the first temporary to the first.
        return new PreparedLines("unsignedMult448 " + comp1 + "," + destHi + "," + tempLo + "," + tempAdr,
                "mov " + comp0 + "," + tempAdr, "mov " + destLo + "," + tempLo);
    }
}
