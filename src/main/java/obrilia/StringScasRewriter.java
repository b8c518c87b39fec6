/*
 * Rewrites one non-repeated scas into a compare of the accumulator with the destination element,
 * followed by a step of the destination index by the element size (0x2 for scasw), downward when
 * jds branches to L1.
 */
package obrilia;

import java.util.List;

public class StringScasRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected StringScasRewriter(IntelMacroTable owner) {
		super("^(/[cdefgs]s )?/addr(16|32|64) scas[bwdq]$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List lines, int idx, AsmLine line) {
		RepLine repLine = new RepLine(owner, line);
		assert (repLine.kind == RepKind.SINGLE_SCAN);
		String dstReg = repLine.dstReg();
		String countReg = repLine.countOperand();
		return new PreparedLines("cmp " + repLine.accumulator + "," + repLine.dstOperand(),
				"mov " + countReg + ",0x" + Integer.toHexString(repLine.size),
				"jds L1",
				"~add " + dstReg + "," + countReg,
				"jmp L2",
				"L1: synnop mem scan",
				"~sub " + dstReg + "," + countReg,
				"L2: synnop mem scan");
	}

}
