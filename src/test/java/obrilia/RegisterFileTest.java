package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * How the AArch64 syntax names registers: one name for each view of a SIMD&FP register, the 4- and
 * 8-byte views of a general register, and the conditions that negate another.
 */
public class RegisterFileTest {
	private final RegisterFile syntax = new RegisterFile();

	@Test
	public void everyViewOfAVectorRegisterHasOneName() {
		assertEquals("s1", syntax.parseRegisterOperand("v1.s[0]").getName());
		assertEquals("v1_s2", syntax.parseRegisterOperand("v1.s[2]").getName());
		assertEquals(4, syntax.parseRegisterOperand("v1.s[2]").size.getSize());
		assertEquals("q2", syntax.parseRegisterOperand("v2.16b").getName());
		assertEquals("d2", syntax.parseRegisterOperand("v2.8b").getName());
	}

	@Test
	public void generalRegistersResizeToTheirOtherView() {
		assertEquals("w3", syntax.resizeRegister(syntax.parseRegisterOperand("x3"), 4).getName());
		assertEquals("sp", syntax.resizeRegister(syntax.parseRegisterOperand("wsp"), 8).getName());
	}

	@Test
	public void aNegatedConditionReadsItsPartner() {
		assertEquals("eq", syntax.getConditionCode("ne").tag);
		assertEquals("cs", syntax.getConditionCode("cc").tag);
		assertNull(syntax.getConditionCode("ge").tag);
	}

	@Test
	public void theFloatConstantOfFmovIsItsBits() {
		IntConstant one = syntax.createImmediate("#1.0", 8);
		assertEquals(0x3ff0000000000000L, one.getUnsignedValue());
		assertEquals(ValueType.Float8, one.size);
	}
}
