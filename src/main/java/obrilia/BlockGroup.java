package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A natural loop: the header, the latch that jumps back to it, the ids of the blocks in the loop,
 * the ids on the dominator path from the latch up to the header, and the induction variables found
 * in it.
 */
public class BlockGroup {
	public final int header;
	public final int latch;
	public Set<Integer> blocks = new TreeSet<>();
	public Set<Integer> path = new TreeSet<>();
	public final List<InductionInfo> variables = new ArrayList<>();

	public BlockGroup(int header, int latch) {
		this.header = header;
		this.latch = latch;
	}

	@Override
	public String toString() {
		return "loop L" + header + "..L" + latch;
	}
}
