package obrilia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The arity rules that a composite expression checks its child count against on construction.
 */
public class ExpressionRulesTest {

	@Test
	public void exactCountsAcceptOnlyThatCount() {
		assertTrue(ArityKind.EXACTLY_TWO.accepts(2));
		assertFalse(ArityKind.EXACTLY_TWO.accepts(1));
		assertFalse(ArityKind.EXACTLY_TWO.accepts(3));
		assertTrue(ArityKind.EXACTLY_THREE.accepts(3));
		assertFalse(ArityKind.EXACTLY_FOUR.accepts(3));
	}

	@Test
	public void lowerBoundsAcceptEveryLargerCount() {
		assertTrue(ArityKind.AT_LEAST_TWO.accepts(2));
		assertFalse(ArityKind.AT_LEAST_TWO.accepts(1));
		assertTrue(ArityKind.AT_LEAST_ONE.accepts(1));
		assertFalse(ArityKind.AT_LEAST_ONE.accepts(0));
	}

	@Test
	public void packedBitsNeedWholeBytes() {
		assertTrue(ArityKind.MULTIPLE_OF_EIGHT.accepts(8));
		assertFalse(ArityKind.MULTIPLE_OF_EIGHT.accepts(12));
		assertFalse(ArityKind.MULTIPLE_OF_EIGHT.accepts(0));
	}
}
