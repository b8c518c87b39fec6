/*
 * Rewrites shld and shrd with a w., l. or q. mark into a masked-count check, range and overflow
 * handling, and one two-register shift macro. It then updates sign, zero and parity from the
 * destination. The macro name ends in the uppercased size mark, so l.shld calls
 * _shiftTwoRegsLeftL.
 */
package obrilia;

import java.util.List;

public class ShiftTwoRegsRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected ShiftTwoRegsRewriter(IntelMacroTable owner) {
		super("^[wlq]\\.(shld|shrd)$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
		assert passedLine.operands.length == 3;
		String dest = passedLine.operands[0];
		String source = passedLine.operands[1];
		String count = passedLine.operands[2];

		boolean rtl = passedLine.mnemonic.contains("shld");

		String op = rtl ? "_shiftTwoRegsLeft" : "_shiftTwoRegsRight";
		String mnemonicSuffix = passedLine.mnemonic.substring(0, 1).toUpperCase();

		int width = owner.operandSize(passedLine);
		assert width==2 || width==4 || width==8;

		PreparedLines n = new PreparedLines();
		// The opening synnop records the source mnemonic and address ahead of the expansion.
		n.addLines("synnop start "+passedLine.mnemonic+"@"+passedLine.getAddress(), "mov tl,"+count, "~and tl,"+owner.maskFor(width),
			"saveflags", "test tl,tl", "jnz L_nonZeroCount", "restoreflags");

		if(owner.registers.is64Bit()) {
			if(owner.registers.isRegister(dest) && owner.registers.sizeOf(dest)==4) {
				String regWithoutZeroExtend = owner.registers.resize(dest,8);
				n.addLines("~and "+regWithoutZeroExtend+",0xffffffff");
			}
		}

		n.addLines("jmp L_end", "L_nonZeroCount: synnop", "restoreflags", "undef eflags_af");

		if(width == 2) {
			// For 16-bit operands, a count with bit 0x10 set, such as 20 (0x14), makes the
			// destination undefined. So the destination is undefined under the w. mark, the flags
			// are trashed and the shift is skipped.
			n.addLines("saveflags", "test tl,0x10", "jz L_rangeOk", "restoreflags", passedLine.mnemonic.substring(0, 2)+"undef "+dest,
				"trashflags", "jmp L_end", "L_rangeOk: synnop", "restoreflags");
		}

		n.addLines("saveflags", "cmp tl,0x1", "jz L_countOne", "restoreflags", "undef eflags_of",
			"jmp L_next", "L_countOne: synnop", "restoreflags", "L_next: synnop");

		if(rtl) {
			// Shifting left keeps the destination as the high half and feeds the source in as the
			// low half; shifting right swaps those roles.
			n.addLines("macro lastBitShiftedOut=eflags_cf,newO=eflags_of,newHi="+dest+","+op+mnemonicSuffix+",hi="+dest+",lo="+source+",maskedCount=tl");
		} else {
			n.addLines("macro lastBitShiftedOut=eflags_cf,newO=eflags_of,newLo="+dest+","+op+mnemonicSuffix+",hi="+source+",lo="+dest+",maskedCount=tl");
		}

		n.addLines(passedLine.mnemonic.substring(0, 2)+"updateszp "+dest, "L_end: synnop shxd");
		return n;
	}
}
