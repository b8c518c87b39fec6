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

	@Test
	public void anEqualityTestOfAValueIsKept() {
		// (x == 5 && b) || (x == 5 && !b) is x == 5.
		Register x = new Register("x");
		x.setSize(ValueType.ofIntSize(2));
		Expression2 eq = new ComparisonSimplifier(CondCode.EQUAL, x, OperandParser.constantLike(5, x));
		Expression2 expr = new LogicalOr(new LogicalAnd(eq, flag("b")), new LogicalAnd(eq.copy(), new LogicalNot(flag("b"))));
		expr.setBitSize();

		Expression2 result = new ConditionSimplifier().simplify(expr);

		assertEquals(eq, result);
	}
}
