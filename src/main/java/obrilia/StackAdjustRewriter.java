/*
 * Recognises a six-line run of mov, add, add, shr, shl and sub esp that builds a stack adjustment
 * in one register. It replaces the run with a constant 0x10 load and subtraction, followed by
 * trashflags.
 */
package obrilia;

import java.util.List;

public class StackAdjustRewriter extends FpuHandlerBase {

	protected StackAdjustRewriter() {
		super("^mov$", 5);
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
		AsmLine line0 = (AsmLine) objectLines.get(index+0);
		AsmLine line1 = (AsmLine) objectLines.get(index+1);
		AsmLine line2 = (AsmLine) objectLines.get(index+2);
		AsmLine line3 = (AsmLine) objectLines.get(index+3);
		AsmLine line4 = (AsmLine) objectLines.get(index+4);
		AsmLine line5 = (AsmLine) objectLines.get(index+5);

		if(!line0.mnemonic.equals("mov")) return null;
		if(!line1.mnemonic.equals("add")) return null; // 0xf
		if(!line2.mnemonic.equals("add")) return null; // 0xf
		if(!line3.mnemonic.equals("shr")) return null; // 0x4
		if(!line4.mnemonic.equals("shl")) return null; // 0x4
		if(!line5.mnemonic.equals("sub")) return null;

		assert line5.operands.length == 2;
		if(!"esp".equals(line5.operands[0])) {
			return null;
		}
		// Only a register subtrahend qualifies; a hex immediate in the sub ends the match.
		if(line5.operands[1].startsWith("0x")) {
			return null;
		}

		String x = line5.operands[1];
		assert line0.operands[0].equals(x);
		assert line1.operands[0].equals(x);
		assert line2.operands[0].equals(x);
		assert line3.operands[0].equals(x);
		assert line4.operands[0].equals(x);
		assert line0.operands[1].startsWith("0x0");
		assert line1.operands[1].startsWith("0xf");
		assert line2.operands[1].startsWith("0xf");
		assert line3.operands[1].startsWith("0x4");
		assert line4.operands[1].startsWith("0x4");

		// With x loaded as 0x0 and two adds of 0xf, x reaches 0x1e; shr by 4 gives 0x1 and shl by
		// 4 gives 0x10, the constant emitted here.
		return new PreparedLines(5, "mov "+x+",0x10", "~sub esp,0x10", "trashflags");
	}
}
