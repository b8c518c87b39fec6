/*
 * Turns a 32-bit-address lea that sets esp from ss:[esp±offset] into a plain add or sub on esp;
 * any other lea returns null.
 */
package obrilia;

import java.util.List;

public class LeaStackRewriter extends FpuHandlerBase {

	protected LeaStackRewriter() {
		super("^/addr32 lea$");
	}

	@Override
	public PreparedLines rewrite(List lines, int idx, AsmLine line) {
		assert (line.operands.length == 2);
		if (!line.operands[0].equals("esp"))
			return null;
		if (!line.operands[1].startsWith("ss:[esp"))
			return null;
		if (!line.operands[1].endsWith("]"))
			return null;
		// For "ss:[esp+0x10]" the remaining offset is "+0x10", giving "~add esp,0x10"; an offset
		// with no sign throws.
		String offset = line.operands[1].replace("ss:[esp", "").replace("]", "");
		if (offset.startsWith("+"))
			return new PreparedLines("~add esp," + offset.substring(1));
		if (offset.startsWith("-"))
			return new PreparedLines("~sub esp," + offset.substring(1));
		throw new RuntimeException();
	}
}
