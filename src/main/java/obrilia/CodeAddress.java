/*
 * Holds an address together with a sub index and an IntPair space, and nothing changes after
 * construction except the cached strings. Instances come from AddressFactory, and the with and
 * strip methods return new instances instead of changing this one. Equality and hashing use all
 * three parts, but ordering uses only address and then sub.
 */
package obrilia;

import java.io.Serializable;

/**
 * A code address with a sub index and an address space.
 */
public final class CodeAddress extends Named implements Serializable, Comparable {
	private static final boolean verbose = false;

	/**
	 * Its sub of -1 makes isValid false, while any address built with a non-negative sub passes.
	 */
	public static final CodeAddress UNKNOWN = new CodeAddress(0L, -1, IntPair.NONE);
	public final long address;
	public final int sub;
	private final IntPair space;
	private String hexAddress;
	private String fullName;
	private String symbolName;

	CodeAddress(long address, int sub, IntPair space) {
		this.address = address;
		this.sub = sub;
		this.space = space;
	}

	/**
	 * Fills all three strings together on first use, so a non-null hexAddress means the other two
	 * are set as well.
	 */
	private void computeStrings() {
		if (hexAddress == null) {
			hexAddress = StringUtil2.toHex16(address);
			fullName = hexAddress + space + "." + sub;
			symbolName = "g_" + "0x" + hexAddress;
		}
	}

	/**
	 * Whether this is a 'normal' address, i.e. without any "sub" modifier or custom space attached.
	 */
	public boolean isPlain() {
		// Compares space by identity, so only the NONE instance itself counts as having no space,
		// not some other IntPair equal to it.
		return this.sub == 0 && space == IntPair.NONE;

	}

	/**
	 * Whether this is a real address; UNKNOWN is not.
	 */
	public boolean isValid() {
		return sub >= 0;
	}

	public boolean hasSpace() {
		return space != IntPair.NONE;
	}

	public String addressHex() {
		return StringUtil2.toHex16(address);
	}

	@Override
	public String toString() {
		computeStrings();
		return fullName;
	}

	@Override
	public String getName() {
		computeStrings();
		return symbolName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		CodeAddress that = (CodeAddress) o;

		if (sub != that.sub) {
			return false;
		}
		if (address != that.address) {
			return false;
		}
		return space != null ? space.equals(that.space) : that.space == null;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit address into an int by XOR of its high and low halves before mixing in
		// space and sub.
		int result = (int)(address ^ (address >>> 32));
		result = 31 * result + (space != null ? space.hashCode() : 0);
		result = 31 * result + (sub);
		return result;
	}

	public boolean isBefore(CodeAddress other) {
		return compareAddress(other) < 0;
	}

	public boolean isAfter(CodeAddress other) {
		return compareAddress(other) > 0;
	}

	/**
	 * Space is left out here, so compareTo and sorted collections treat two addresses with the
	 * same address and sub but different spaces as one key.
	 */
	public int compareAddress(CodeAddress other) {
		if (address != other.address) {
			return Long.compare(address, other.address);
		}
		return Integer.compare(sub, other.sub);
	}

	public int getSub() {
		return sub;
	}

	public IntPair getSpace() {
		return space;
	}

	public int getSpaceKind() {
		return space.first;
	}

	/**
	 * Return an address without the attached space.
	 */
	public CodeAddress stripSpace() {
		if (space == IntPair.NONE) {
			return this;
		}
		return AddressFactory.ofSub(address, sub);
	}

	public CodeAddress withSub(int newSub) {
		return AddressFactory.ofSpace(address, newSub, space);
	}

	public CodeAddress withSpace(IntPair newSpace) {
		return AddressFactory.ofSpace(address, sub, newSpace);
	}

	/**
	 * Drops both sub and space, so 0x100 with sub 2 in space (1,3) becomes 0x100 with sub 0 and
	 * space NONE.
	 */
	public CodeAddress baseAddress() {
		return AddressFactory.of(address);
	}

	/**
	 * The plain address, without sub and space, as a function symbol holds it.
	 */
	public CodeAddress getValue() {
		return baseAddress();
	}

	@Override
	public int compareTo(Object o) {
		return compareAddress((CodeAddress) o);
	}
}
