/*
 * Rewrites rorx, sarx, shlx and shrx into a masked count in a one-byte temporary and a plain shift
 * or rotate macro. No flag handling is emitted.
 */
package obrilia;

import java.util.List;

public class ShiftxRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected ShiftxRewriter(IntelMacroTable owner) {
		super("^(rorx|sarx|shlx|shrx)$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
		assert passedLine.operands.length == 3;
		String dest = passedLine.operands[0];
		String source = passedLine.operands[1];
		String count = passedLine.operands[2];

		int width = owner.operandSize(passedLine);

		String tmp = owner.registers.tempRegister(ReturnRegister.PUBLIC_2, 1);
		PreparedLines n = new PreparedLines();

		String op;
		if(passedLine.mnemonic.equals("rorx")) {
			op = "RotateRight";
		} else if(passedLine.mnemonic.equals("sarx")) {
			op = "SignedShiftRight";
		} else if(passedLine.mnemonic.equals("shlx")) {
			op = "ShiftLeft";
		} else if(passedLine.mnemonic.equals("shrx")) {
			op = "UnsignedShiftRight";
		} else {
			throw new RuntimeException();
		}

		// Only rorx copies its count as given; the other three narrow the count operand into the
		// temporary.
		if(passedLine.mnemonic.equals("rorx")) {
			n.addLines("mov "+tmp+","+count);
		} else {
			n.addLines("narrow "+tmp+","+count+",0x0");
		}
		// The mask is the bit width minus one, so a 4-byte operand gives 0x1f and an 8-byte one
		// gives 0x3f.
		n.addLines(
			"~and "+tmp+",0x"+Integer.toHexString(width*8-1)+
			"", "macro newV="+dest+",_ia32_plain"+op+AbstractCallEmitter.suffixOf(width)+",v="+source+",maskedCount="+tmp);

		return n;
	}
}
