/*
 * Rewrites one non-repeated lods or stos: lods loads the accumulator from the source operand and
 * steps the source index, while stos stores the accumulator to the destination operand and steps
 * the destination index.
 */
package obrilia;

import java.util.List;

public class StringLodsRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected StringLodsRewriter(IntelMacroTable owner) {
		super("^(/[cdefgs]s )?/addr(16|32|64) (lods|stos)[bwdq]$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List lines, int idx, AsmLine line) {
		RepLine repLine = new RepLine(owner, line);
		assert (repLine.kind == RepKind.SINGLE_FILL || repLine.kind == RepKind.SINGLE_LOAD);
		PreparedLines pl = new PreparedLines();
		String indexReg;
		if (line.mnemonic.contains("lods")) {
			pl.addLines("mov " + repLine.accumulator + "," + repLine.srcOperand());
			indexReg = repLine.srcReg();
		} else {
			pl.addLines("mov " + repLine.dstOperand() + "," + repLine.accumulator);
			indexReg = repLine.dstReg();
		}
		pl.addLines("jds L1");
		// The step is the element size written after "0x", for example 4 for lodsd; it is
		// subtracted instead when jds branches to L1.
		pl.addLines("~add " + indexReg + ",0x" + repLine.size);
		pl.addLines("jmp L2");
		pl.addLines("L1: synnop load/store");
		pl.addLines("~sub " + indexReg + ",0x" + repLine.size);
		pl.addLines("L2: synnop load/store");
		return pl;
	}

}
