/*
 * Rewrites sized rcl, rcr, rol and ror into a masked-count check followed by one rotate macro that
 * updates the destination together with carry and overflow.
 */
package obrilia;

import java.util.List;

public class RotateRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected RotateRewriter(IntelMacroTable owner) {
		super("^[bwlq]\\.(rcl|rcr|rol|ror)$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
		assert passedLine.operands.length == 2;
		String dest = passedLine.operands[0];
		assert passedLine.mnemonic.endsWith("l") || passedLine.mnemonic.endsWith("r");
		// The last letter decides direction and an rc prefix adds the carry bit, so l.rcl selects
		// _rotateLeftWithExtraBit plus its width suffix.
		boolean rtl = passedLine.mnemonic.endsWith("l");
		boolean withCarry = passedLine.mnemonic.contains("rc");
		String count = passedLine.operands[1];

		int width = owner.operandSize(passedLine);

		String op = rtl ? "_rotateLeft" : "_rotateRight";
		if(withCarry) op += "WithExtraBit";

		String fun = op+AbstractCallEmitter.suffixOf(width);
		String tmp = owner.registers.tempRegister(ReturnRegister.PUBLIC_1, 1);
		PreparedLines n = new PreparedLines();

		// A masked count of zero skips the rotate; each path after the test restores the flags
		// saved before it.
		n.addLines("mov "+tmp+","+count, "~and "+tmp+","+owner.maskFor(width)+
			"", "saveflags", "test "+tmp+","+tmp, "jnz L_nonZeroCount",
			"restoreflags");

		if(owner.registers.is64Bit()) {
			// As on x86-64, a 32-bit register write clears its upper half even for a zero count,
			// so the 8-byte register is masked.
			if(owner.registers.isRegister(dest) && owner.registers.sizeOf(dest)==4) {
				String regWithoutZeroExtend = owner.registers.resize(dest,8);
				n.addLines("~and "+regWithoutZeroExtend+",0xffffffff");
			}
		}

		n.addLines("jmp L_end", "L_nonZeroCount: synnop", "restoreflags");

		n.addLines("macro newC=eflags_cf,newO=eflags_of,newV="+dest+","+fun+(withCarry?",c=eflags_cf":"")+
			",v="+dest+",maskedCount="+tmp, "L_end: synnop");

		return n;
	}
}
