/*
 * Prefixes a sub on esp with "~" and follows it with trashflags; a sub on any other register
 * returns null.
 */
package obrilia;

import java.util.List;

public class SubEspRewriter extends FpuHandlerBase {

	protected SubEspRewriter() {
		super("^sub$");
	}

	@Override
	public PreparedLines rewrite(List lines, int idx, AsmLine line) {
		assert (line.operands.length == 2);
		if (!"esp".equals(line.operands[0]))
			return null;
		return new PreparedLines("~" + line.getText(), "trashflags");
	}
}
