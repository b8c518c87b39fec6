/*
 * Replaces an l.push with a stack check marker when the next line is a call to one fixed target.
 * Otherwise, or when the push is last, it returns null.
 */
package obrilia;

import java.util.List;

public class StackCheckRewriter extends FpuHandlerBase {

	protected StackCheckRewriter() {
		super("^l\\.push$");
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
		if(index+1<objectLines.size()) {
			AsmLine next = (AsmLine) objectLines.get(index+1);
			if(next.getKind().isCall()) {
				if("0x4b4c7(loc)".equals(next.operands[0])) {
					return new PreparedLines(1, "synnop stack check");
				}
			}
		}
		return null;
	}
}
