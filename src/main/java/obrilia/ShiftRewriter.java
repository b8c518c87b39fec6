/*
 * Rewrites sar, shl and shr, optionally size-prefixed, into a masked-count check,
 * flag-undefinition steps and one shift macro. The macro's result passes through a temporary
 * before reaching the destination.
 */
package obrilia;

import java.util.List;

public class ShiftRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected ShiftRewriter(IntelMacroTable owner) {
		super("^([bwlq]\\.)?(sar|shl|shr)$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
		assert passedLine.operands.length == 2;
		String dest = passedLine.operands[0];
		String count = passedLine.operands[1];

		String op;
		if(passedLine.mnemonic.endsWith("sar")) {
			op = "_signedShiftRight";
		} else if(passedLine.mnemonic.endsWith("shr")) {
			op = "_unsignedShiftRight";
		} else if(passedLine.mnemonic.endsWith("shl")) {
			op = "_shiftLeft";
		} else {
			throw new RuntimeException();
		}

		int width = owner.operandSize(passedLine);

		String fun = op+AbstractCallEmitter.suffixOf(width);
		String tmp = owner.registers.tempRegister(ReturnRegister.PUBLIC_2, width);
		PreparedLines n = new PreparedLines();

		// The count is masked into tl; a zero count restores the saved flags and skips the shift,
		// leaving the flags and the destination unchanged.
		n.addLines("mov "+"tl,"+count, "~and "+"tl,"+owner.maskFor(width),
			"saveflags", "test tl,tl", "jnz L_nonZeroCount", "restoreflags");

		if(owner.registers.is64Bit()) {
			// As on x86-64, a 32-bit register write clears the upper half even with a zero count,
			// hence the mask on the 8-byte register.
			if(owner.registers.isRegister(dest) && owner.registers.sizeOf(dest)==4) {
				String regWithoutZeroExtend = owner.registers.resize(dest,8);
				n.addLines("~and "+regWithoutZeroExtend+",0xffffffff");
			}
		}

		n.addLines("jmp L_end", "L_nonZeroCount: synnop", "restoreflags", "undef eflags_af");
		// Overflow stays defined only for a count of exactly one; any other count marks eflags_of
		// undefined before the macro runs.
		n.addLines("saveflags", "cmp tl,0x1", "jz L_countOne", "restoreflags", "undef eflags_of",
			"jmp L_next", "L_countOne: synnop", "restoreflags", "L_next: synnop");

		n.addLines("macro newC=eflags_cf,newO=eflags_of,newV="+tmp+","+fun+
			",v="+dest+",maskedCount=tl", "mov "+dest+","+tmp, "updateszp "+tmp, "L_end: synnop 1-reg-shift");

		return n;
	}
}
