/*
 * Builds CodeAddress values from numbers or text, and every public builder ends in create, which
 * calls the package-private CodeAddress constructor. of and ofSub fold negative longs into the
 * unsigned 32-bit range, but ofSpace passes its arguments through unchanged. parse reads a
 * hexadecimal address with an optional bracketed space pair and a sub index. isHexAddress only
 * tests a string's shape.
 */
package obrilia;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * A factory to create addresses.
 */
public class AddressFactory {
	private static final boolean debugEnabled = false;
	private static final Map cache = new WeakHashMap();
	private static final Pattern hexPattern = Pattern.compile("^0x[0-9a-fA-F]{5,8}(.0)?$");

	private AddressFactory() {
	}

	public static CodeAddress of(long address) {
		return ofSub(address, 0);
	}

	/**
	 * Only negative values are shifted, so -1 becomes 4294967295 (0xffffffff). Values of 2^32 or
	 * more are kept as given.
	 */
	public static CodeAddress ofSub(long address, int sub) {
		// negative values are taken as unsigned 32-bit addresses
		if(address < 0L) {
			address += 4294967296L;
		}

		return create(address, sub, IntPair.NONE);
	}

	/**
	 * Parse an address.
	 *
	 * Takes address strings like "0x0002.0"
	 */
	public static CodeAddress parse(String s) {
		if(s.startsWith("0x")) {
			s = s.substring(2);
		}

		// The codes 46, 91 and 93 are '.', '[' and ']'. The accepted forms are "2", "2.0" and
		// "2[1,3].0", each with an optional leading "0x". A '[' is only expected when a '.'
		// directly follows its closing ']'.
		int closeIndex = s.indexOf(46);
		int openSquareBracePos = s.indexOf(91);
		String addrString;
		String spaceString;
		String subString;
		if(closeIndex == -1) {
			assert openSquareBracePos == -1;

			addrString = s;
			spaceString = null;
			subString = null;
		} else if(openSquareBracePos == -1) {
			addrString = s.substring(0, closeIndex);
			spaceString = null;
			subString = s.substring(closeIndex + 1);
		} else {
			int closeSquareBracePos = s.indexOf(93);
			assert closeSquareBracePos + 1 == closeIndex;

			addrString = s.substring(0, openSquareBracePos);
			spaceString = s.substring(openSquareBracePos + 1, closeSquareBracePos);
			subString = s.substring(closeIndex + 1);
		}

		// The address part is hexadecimal, so "0x0002.0" gives address 2, sub 0 and space NONE.
		long address = Long.parseLong(addrString, 16);
		IntPair space = parseSpace(spaceString);
		int sub = 0;
		if(subString != null) {
			sub = StringUtil2.parseIntOrThrow(subString);
			assert sub >= 0 : s;
		}

		return create(address, sub, space);
	}

	private static IntPair parseSpace(@Nullable String space) {
		IntPair intPair;
		if (space != null) {
			// The bracket content must be two comma-separated integers, so "1,3" becomes
			// IntPair(1, 3).
			String[] parts = StringUtil2.split(space, ',');
			assert(parts.length == 2);
			intPair = new IntPair(StringUtil2.parseIntOrThrow(parts[0]),
								  StringUtil2.parseIntOrThrow(parts[1]));
		} else {
			intPair = IntPair.NONE;
		}
		return intPair;
	}

	public static CodeAddress ofSpace(long address, int sub, IntPair space) {
		return create(address, sub, space);
	}

	private static CodeAddress create(long address, int sub, IntPair space) {
		return new CodeAddress(address, sub, space);
	}

	/**
	 * Accepts "0x" followed by five to eight hex digits, as in "0x12345" or "0x12345678.0".
	 */
	public static boolean isHexAddress(String c) {
		return hexPattern.matcher(c).matches();
	}

}
