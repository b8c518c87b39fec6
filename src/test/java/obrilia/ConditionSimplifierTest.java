package obrilia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConditionSimplifierTest {

	private static Register flag(String name) {
		Register r = new Register(name);
		r.setBitSize();
		return r;
	}

	@Test
	public void termsThatDifferInOneFlagMergeIntoTheOtherFlag() {
		// (a && b) || (a && !b) is a.
		Expression2 expr = new LogicalOr(new LogicalAnd(flag("a"), flag("b")), new LogicalAnd(flag("a"), new LogicalNot(flag("b"))));
		expr.setBitSize();

		Expression2 result = new ConditionSimplifier().simplify(expr);

		assertEquals(flag("a"), result);
	}
}
