package obrilia;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.Test;

public class BlockAddressMapTest {

	@Test
	public void blocksAreIndexedInAddressOrderUnderTheAddressOfTheirLine() {
		IntPair space = new IntPair(1, 0);
		CodeAddress spaced = AddressFactory.ofSpace(0x20, 0, space);
		LineAddressResolver resolver = new LineAddressResolver(Arrays.asList(
				AddressFactory.of(0x10), spaced, AddressFactory.of(0x30)));
		SortedSet blocks = new TreeSet(Arrays.asList(AddressFactory.of(0x30), AddressFactory.of(0x20), AddressFactory.of(0x10)));

		BlockAddressMap map = new BlockAddressMap(blocks, resolver);

		assertEquals(0, map.getIndex(AddressFactory.of(0x10)));
		// The block named by the plain address is kept under the address of the line that starts it.
		assertEquals(1, map.getIndex(AddressFactory.of(0x20)));
		assertEquals(space, map.getBlock(1).getSpace());
		assertEquals(2, map.indexOf(AddressFactory.of(0x30)));
	}
}
