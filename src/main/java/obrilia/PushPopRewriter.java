/*
 * Rewrites push and pop of operands that are not registers into a move through a temporary
 * register of the operand's size. The mnemonic may carry an optional w., l. or q. size mark before
 * or after it.
 */
package obrilia;

import java.util.List;

public class PushPopRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected PushPopRewriter(IntelMacroTable owner) {
		super("^([wlq][.])?(push|pop)([.][wlq])?$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
		assert passedLine.operands.length == 1;

		// register operands are left as they are
		if(owner.registers.isRegister(passedLine.operands[0])) return null;

		int width = owner.operandSize(passedLine);
		String tmpReg = owner.registers.tempRegister(ReturnRegister.PUBLIC_1, width);

		if(passedLine.mnemonic.contains("push")) {
			PreparedLines lines = new PreparedLines();
			// A memory or immediate source is loaded into the temporary first, so only a register
			// is pushed.
			lines.addLines("mov "+tmpReg+","+passedLine.operands[0]);
			lines.addLines("push "+tmpReg);
			return lines;
		}

		if(passedLine.mnemonic.contains("pop")) {
			PreparedLines lines = new PreparedLines();
			lines.addLines("pop "+tmpReg);
			// The pop lands in the temporary, which is then stored to the original operand.
			lines.addLines("mov "+passedLine.operands[0]+","+tmpReg);
			return lines;
		}

		// Only reachable if the pattern matched a mnemonic containing neither push nor pop.
		throw new RuntimeException();
	}
}
