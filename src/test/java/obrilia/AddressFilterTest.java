package obrilia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AddressFilterTest {

	private static final CodeAddress A = AddressFactory.of(0x1000L);
	private static final CodeAddress B = AddressFactory.of(0x2000L);
	private static final List<CodeAddress> ALL = Collections.singletonList(CodeAddress.UNKNOWN);

	@Test
	public void allButTheExcludedAddresses() {
		AddressFilter filter = new AddressFilter(null, "ds", 0x40, false, ALL, Arrays.asList(B));
		assertTrue(filter.includes(A));
		assertFalse(filter.includes(B));
	}

	@Test
	public void onlyTheIncludedAddressesWhenAllAreExcluded() {
		AddressFilter filter = new AddressFilter(null, "ds", 0x40, false, Arrays.asList(A), ALL);
		assertTrue(filter.includes(A));
		assertFalse(filter.includes(B));
	}

	@Test
	public void anEmptyIncludeListIncludesNothing() {
		AddressFilter filter = new AddressFilter(null, "ds", 0x40, false, Collections.emptyList(), Collections.emptyList());
		assertFalse(filter.includes(A));
	}
}
