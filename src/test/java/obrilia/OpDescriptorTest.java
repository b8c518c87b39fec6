package obrilia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A condition code applied to the operands of a compare marks them as read with its sign, so that
 * ExecuteMarkersPass gives them signed or unsigned types.
 */
public class OpDescriptorTest {

	private static Register register(String name) {
		Register r = new Register(name);
		r.setPrimitiveSize(4);
		return r;
	}

	@Test
	public void aSignedConditionMarksItsOperandsSignedAndAnUnsignedOneUnsigned() {
		Expression2 less = new OpDescriptor("lt", "s<", SignMode.signed, "nv", null).apply(register("a"), register("b"));
		assertEquals("CMP(MARKER_SIGNED(a), s<, MARKER_SIGNED(b))", less.toString());
		Expression2 below = new OpDescriptor("cs", "u<", SignMode.unsigned, "c", null).apply(register("a"), register("b"));
		assertEquals("CMP(MARKER_UNSIGNED(a), u<, MARKER_UNSIGNED(b))", below.toString());
	}
}
