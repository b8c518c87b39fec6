package obrilia;

import java.util.ArrayList;
import java.util.List;

public class BlockHelper {
	private static final Log logger = Log.get(BlockHelper.class);
	/**
	 * Turns jumps start..end into jumps that exclude each other: each one is ANDed with the
	 * negation of the jump before it. If the ending jump is the last one, it loses its condition.
	 * On a ComplexityException anywhere in the cause chain, the jumps are restored and false is
	 * returned.
	 */
	public static boolean mergeRange(BasicBlock bb, int start, int end) {
		if (logger.isDebugEnabled()) {
    }

		assert start < end;

		int count = end - start;
		List backup = new ArrayList(bb.jumps);
		try {
			for (int i = 0; i < count; i++) {
				if (logger.isDebugEnabled()) {
        }
				Branch edge1 = (Branch) bb.jumps.get(start + i);
				Branch edge2 = (Branch) bb.jumps.get(start + i + 1);

				Expression2 cond1 = new LogicalNot(edge1.getCondition());
				cond1.setBitSize();
				cond1 = cond1.copy();

				Branch next;
				if (edge2.getCondition() == null) {
					next = new Branch(cond1, edge2.getTarget());
				} else {
					Expression2 cond2 = new LogicalAnd(cond1, edge2.getCondition());
					cond2.setBitSize();
					cond2 = cond2.copy();

					next = new Branch(cond2, edge2.getTarget());
				}

				bb.jumps.remove(start + i + 1);
				bb.jumps.add(start + i, next.copy());
			}
		} catch (RuntimeException ex) {
			if (causedBy(ex, ComplexityException.class)) {

				bb.jumps.clear();
				bb.jumps.addAll(backup);

				return false;
			} else {
				throw ex;
			}
		}

		if (end == bb.jumps.size() - 1) {
			Branch last = (Branch) bb.jumps.remove(end);
			bb.jumps.add(new Branch(null, last.getTarget()));
		}

		return true;
	}

	private static boolean causedBy(Throwable ex, Class c_) {
		while (ex != null) {
			// Only an exact class match counts; subclasses do not.
			if (ex.getClass().equals(c_)) {
				return true;
			}
			ex = ex.getCause();
		}
		return false;
	}

	/**
	 * Returns how many jumps were redirected; zero is allowed.
	 */
	public static int redirectJumps(int old, int next, BasicBlock block) {
		int count = 0;
		for (Branch br : (List<Branch>) block.jumps) {
			if (br.getTarget() == old) {
				br.setTarget(next);
				count++;
			}
		}
		return count;
	}

	private BlockHelper() {}

}
