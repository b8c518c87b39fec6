/*
 * Merges consecutive line numbers that share the same set of functions into one run and turns each
 * finished run into a SHARED_BLOCK issue in the given list. Callers feed lines in ascending order
 * through addBlock and must call flushRun at the end, or the last run is never reported.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

class SharedBlockTracker {

	private final List<Issue> problems;
	/**
	 * A blockStart of -1 means no run is open.
	 */
	private int blockStart = -1;
	private int blockEnd = -1;
	private AsmLine function;
	private SortedSet<CodeAddress> sharedWith;

	SharedBlockTracker(List<Issue> problems) {
		this.problems = problems;
	}
	
	public void addBlock(AsmLine function, int lineNo, SortedSet<CodeAddress> sharedWith) {
		if (blockStart == -1) {
			startRun(function, lineNo, sharedWith);
		} else {
			if (lineNo == blockEnd + 1 && sharedWith.equals(this.sharedWith)) {
				blockEnd = lineNo;
			} else {
				flushRun();
				startRun(function, lineNo, sharedWith);
			}
		}
	}
	
	private void startRun(AsmLine function, int lineNo, SortedSet<CodeAddress> sharedWith) {
		blockStart = lineNo;
		blockEnd = lineNo;
		this.function = function;
		this.sharedWith = sharedWith;
	}

	final void flushRun() {
		if (blockStart != -1) {
			String msg;
			List<Integer> linenos = new ArrayList<>();
			if (blockStart == blockEnd) {
				msg = "The block L" + blockStart + " is shared between " + sharedWith + ".";
				linenos.add(blockStart);
			} else {
				msg = "The " + (blockEnd - blockStart + 1) + " blocks L" + blockStart + "-L" + blockEnd + " " +
								"are shared between " + sharedWith + ".";
				for (int lineNo = blockStart; lineNo <= blockEnd; lineNo++) {
					linenos.add(lineNo);
				}
			}
			problems.add(new Issue(IssueType.SHARED_BLOCK, function, linenos, msg));
			blockStart = -1;
		}
	}

}
