package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Rebuilding a node of a class known at run time, taking versions out of a phi, and the integer
 * comparison that branch conditions are tested with.
 */
public class NodeFactoryTest {

	private static Register register(String name) {
		Register r = new Register(name);
		r.setPrimitiveSize(4);
		return r;
	}

	@Test
	public void aNormalizedNodeIsAnEqualNodeOfTheSameClass() {
		SumOperation sum = new SumOperation(register("eax"), register("ebx"));
		sum.setPrimitiveSize(4);
		Expression2 copy = sum.normalize();
		assertSame(SumOperation.class, copy.getClass());
		assertNotSame(sum, copy);
		assertEquals(sum, copy);
		assertNotSame(sum.getChild(0), ((SumOperation) copy).getChild(0));
	}

	@Test
	public void versionsTakenOutOfAPhiLeaveAPhiAValueOrNothing() {
		Register a = register("eax_1");
		Register b = register("eax_2");
		Register c = register("eax_3");
		Phi phi = new Phi(a, b, c);
		phi.setPrimitiveSize(4);

		Expression2 two = NodeFactory.removeChildren(phi, Collections.singleton(register("eax_2")));
		assertEquals(new Phi(register("eax_1"), register("eax_3")), two);

		// A single version left is the value itself, free to be placed where the phi was.
		Expression2 one = NodeFactory.removeChildren(phi, Arrays.asList(a, b));
		assertEquals(c, one);
		assertNull(one.parent);
		one.setParent(phi);

		assertTrue(NodeFactory.removeChildren(phi, Arrays.asList(a, b, c)) instanceof VoidValue);
	}

	@Test
	public void onlyANotEqualComparisonIsNotKeptAsIs() {
		assertFalse(new ComparisonSimplifier("!=", register("eax"), register("ebx")).isNotNotEqual());
		assertTrue(new ComparisonSimplifier("==", register("eax"), register("ebx")).isNotNotEqual());
		assertTrue(register("eax").isNotNotEqual());
	}
}
