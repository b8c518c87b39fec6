/*
 * Rewrites only a mov between a segment register and a register that is not 16-bit; every other
 * mov gets null and stays as it is.
 */
package obrilia;

import java.util.List;

public class MovRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected MovRewriter(IntelMacroTable owner) {
		super("^mov$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
		assert passedLine.operands.length == 2 : passedLine;
		String operands0 = passedLine.operands[0];
		String operands1 = passedLine.operands[1];
		if(owner.registers.isRegister(operands0) && owner.registers.isSegmentRegister(operands0)) {
			if(owner.registers.isRegister(operands1) && !owner.registers.is16Bit(operands1)) {
				// The wider source is staged through etp and only its 16-bit part tp is written,
				// so "mov ds,eax" becomes "mov etp,eax" then "mov ds,tp".
				return new PreparedLines("mov etp,"+operands1, "mov "+operands0+",tp");
			}
		}

		operands0 = passedLine.operands[0];
		operands1 = passedLine.operands[1];
		if(owner.registers.isRegister(operands1) && owner.registers.isSegmentRegister(operands1)) {
			if(owner.registers.isRegister(operands0) && !owner.registers.is16Bit(operands0)) {
				// The destination is resized to 2 bytes so the segment value is written at its own
				// width.
				String regWithoutZeroExtend = owner.registers.resize(operands0,2);
				return new PreparedLines("mov "+regWithoutZeroExtend+","+operands1);
			}
		}

		return null;
	}
}
