/*
 * Rewrites one non-repeated cmps into a compare of the source and destination elements, followed
 * by a step of both index registers by the element size held in the stride register. When jds
 * branches to L1 the registers move down; otherwise they move up, and both paths meet at L2.
 */
package obrilia;

import java.util.List;

public class StringCmpsRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected StringCmpsRewriter(IntelMacroTable owner) {
		super("^(/[cdefgs]s )?/addr(16|32|64) cmps[bwdq]$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List lines, int idx, AsmLine line) {
		RepLine repLine = new RepLine(owner, line);
		assert (repLine.kind == RepKind.SINGLE_CMP);
		String srcReg = repLine.srcReg();
		String dstReg = repLine.dstReg();
		String countReg = repLine.countOperand();
		return new PreparedLines(repLine.sizeNameLower + ".cmp " + repLine.srcOperand() + "," + repLine.dstOperand(),
				"mov " + countReg + ",0x" + Integer.toHexString(repLine.size),
				"jds L1",
				"~add " + srcReg + "," + countReg,
				"~add " + dstReg + "," + countReg,
				"jmp L2",
				"L1: synnop mem cmp",
				"~sub " + srcReg + "," + countReg,
				"~sub " + dstReg + "," + countReg,
				"L2: synnop mem cmp");
	}
}
