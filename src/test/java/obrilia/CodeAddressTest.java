package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CodeAddressTest {

	@Test
	public void theTextFormReadsBackToTheSameAddress() {
		CodeAddress spaced = AddressFactory.ofSpace(0x401000L, 3, new IntPair(1, 2));
		assertEquals(spaced, AddressFactory.parse(spaced.toString()));
		assertEquals(AddressFactory.ofSub(0x1234L, 2), AddressFactory.parse("0x1234.2"));
		assertTrue(AddressFactory.parse("401000").isPlain());
	}

	@Test
	public void orderIgnoresTheSpaceButEqualityDoesNot() {
		CodeAddress plain = AddressFactory.ofSub(0x100L, 1);
		CodeAddress spaced = plain.withSpace(new IntPair(1, 1));
		assertEquals(0, plain.compareAddress(spaced));
		assertNotEquals(plain, spaced);
		assertEquals(plain, spaced.stripSpace());
		assertTrue(plain.isBefore(AddressFactory.ofSub(0x100L, 2)));
	}

	@Test
	public void negativeAddressesAreUnsigned32Bit() {
		assertEquals(0xFFFFFFF0L, AddressFactory.of(-16L).address);
	}

	@Test
	public void unknownIsNoValidAddress() {
		assertFalse(CodeAddress.UNKNOWN.isValid());
		assertTrue(AddressFactory.of(0L).isValid());
	}
}
