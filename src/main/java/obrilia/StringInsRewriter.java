/*
 * Rewrites one non-repeated ins. A port-input macro reads an element from the port in dx into the
 * PUBLIC_2 register, and that value is stored at the destination operand. The destination index
 * then steps by the element size, downward when jds branches to L1.
 */
package obrilia;

import java.util.List;

public class StringInsRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected StringInsRewriter(IntelMacroTable owner) {
		super("^(/[cdefgs]s )?/addr(16|32|64) ins[bwd]$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List lines, int idx, AsmLine line) {
		RepLine repLine = new RepLine(owner, line);
		assert (repLine.kind == RepKind.SINGLE_IN);
		String dstReg = repLine.dstReg();
		String countReg = repLine.countOperand();
		String sizeOp = repLine.sizeOperand();
		return new PreparedLines("macro result=" + sizeOp + ",_ia32_in" + repLine.sizeName + ",port=dx",
				"mov " + repLine.dstOperand() + "," + sizeOp,
				"mov " + countReg + ",0x" + Integer.toHexString(repLine.size),
				"jds L1",
				"~add " + dstReg + "," + countReg,
				"jmp L2",
				"L1: synnop mem in",
				"~sub " + dstReg + "," + countReg,
				"L2: synnop mem in");
	}

}
