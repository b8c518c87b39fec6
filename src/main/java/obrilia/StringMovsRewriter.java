package obrilia;

import java.util.List;

public class StringMovsRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected StringMovsRewriter(IntelMacroTable owner) {
		super("^(/[cdefgs]s )?/addr(16|32|64) movs[bwdq]$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List lines, int idx, AsmLine line) {
		RepLine repLine = new RepLine(owner, line);
		assert (repLine.kind == RepKind.SINGLE_COPY) : line;

		// rewrite it to rep movs with an artificial size EVP - if possible (same address size and segment)
		int totalSize = 0;
		int skip = 0;
		while (true) {
			RepLine curr = new RepLine(owner, line);
			totalSize += curr.size;
			// the index was set to the last's line index, hence increment - we already did one item
			skip++;
			idx++;
			if (idx > lines.size() - 1)
				break;
			line = (AsmLine) lines.get(idx);
			curr = new RepLine(owner, line);
			if (curr.kind != RepKind.SINGLE_COPY)
				break;
			if (curr.addrSize != repLine.addrSize)
				break;
			if (!curr.segment.equals(repLine.segment))
				break;
		}
		// skip counts every folded line including this one, so skip - 1 later lines are consumed.
		// Example: three movsd give skip 3 and totalSize 12.
		PreparedLines pl = new PreparedLines(skip - 1, "mov evp,0x" + Integer.toHexString(totalSize));
		owner.emitMemCopy(repLine, pl);
		return pl;
	}

}
