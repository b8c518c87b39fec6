/*
 * Rewrites one non-repeated outs. The source element is read into the PUBLIC_2 register, and an
 * output macro sends it to the port in dx. The source index then steps by the element size,
 * downward when jds branches to L1.
 */
package obrilia;

import java.util.List;

public class StringOutsRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected StringOutsRewriter(IntelMacroTable owner) {
		super("^(/[cdefgs]s )?/addr(16|32|64) outs[bwd]$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List lines, int idx, AsmLine line) {
		RepLine repLine = new RepLine(owner, line);
		assert (repLine.kind == RepKind.SINGLE_OUT);
		String srcReg = repLine.srcReg();
		String countReg = repLine.countOperand();
		String sizeOp = repLine.sizeOperand();
		return new PreparedLines("mov " + sizeOp + "," + repLine.srcOperand(),
				"macro _ia32_out" + repLine.sizeName + ",value=" + sizeOp + ",port=dx",
				"mov " + countReg + ",0x" + Integer.toHexString(repLine.size),
				"jds L1",
				"~add " + srcReg + "," + countReg,
				"jmp L2",
				"L1: synnop mem out",
				"~sub " + srcReg + "," + countReg,
				"L2: synnop mem out");
	}

}
