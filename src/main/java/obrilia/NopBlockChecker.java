package obrilia;

import java.util.ArrayList;
import java.util.List;

/**
 * Merges consecutive unused blocks into one UNUSED_BLOCK issue. Callers must call flush at the
 * end, or the last run is lost.
 */
class NopBlockChecker {

	private final List problems;
	private AsmLine first;
	private int blockStart = -1;
	private int blockEnd = -1;

	NopBlockChecker(List problems) {
		this.problems = problems;
	}

	/**
	 * A run grows only while the ids follow each other: blocks 5, 6 and 7 give one issue, "3
	 * blocks L5-L7".
	 */
	public void record(AsmLine statement, int id) {
		if (blockStart != -1 && id != blockEnd + 1) {
			flush();
		}
		if (blockStart == -1) {
			first = statement;
			blockStart = id;
		}
		blockEnd = id;
	}

	public void flush() {
		if (blockStart != -1) {
			List<Integer> ids = new ArrayList<>();
			for (int id = blockStart; id <= blockEnd; id++) {
				ids.add(id);
			}
			String msg = blockStart == blockEnd
					? "The block L" + blockStart + " is unused."
					: "The " + ids.size() + " blocks L" + blockStart + "-L" + blockEnd + " are unused.";
			problems.add(new Issue(IssueType.UNUSED_BLOCK, first, ids, msg));
			blockStart = -1;
		}
	}
}
