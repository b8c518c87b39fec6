/*
 * Replaces rdtsc with a single macro whose high half lands in edx and low half in eax.
 */
package obrilia;

import java.util.List;

public class RdtscRewriter extends FpuHandlerBase {

	protected RdtscRewriter() {
		super("^rdtsc$");
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
		assert passedLine.operands.length == 0 : passedLine;
		return new PreparedLines("macro high=edx,low=eax,_ia32_rdtsc");
	}
}
