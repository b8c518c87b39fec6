package obrilia;

import java.util.Comparator;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A name at an address of the program, with what it names and where the name comes from.
 */
public final class Symbol extends Named {
	/**
	 * Orders by address (sub included, space ignored), then by name, so symbols at one address
	 * stay apart in sorted sets.
	 */
	public static final Comparator<Symbol> BY_ADDRESS = (a, b) -> {
		int result = a.address.compareAddress(b.address);
		return result != 0 ? result : a.name.compareTo(b.name);
	};

	private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	public final CodeAddress address;
	private final String name;
	private final SymbolKind kind;
	private final SymbolSource source;

	public Symbol(CodeAddress address, String name, SymbolKind kind, SymbolSource source) {
		this.address = Objects.requireNonNull(address);
		this.name = Objects.requireNonNull(name);
		this.kind = Objects.requireNonNull(kind);
		this.source = Objects.requireNonNull(source);
	}

	/**
	 * A function symbol for an address that has no name: "F_0x" and the address in hex.
	 */
	public static Symbol forAddress(CodeAddress address) {
		return new Symbol(address, "F_0x" + address.addressHex(), SymbolKind.FUNCTION, SymbolSource.GENERATED);
	}

	/**
	 * Whether the name can stand as a C identifier.
	 */
	public static boolean isValidName(String name) {
		return VALID_NAME.matcher(name).matches();
	}

	/**
	 * Turns a name into a C identifier: every other character becomes '_', and a leading digit
	 * gets a '_' before it; "operator new[]" gives "operator_new__".
	 */
	public static String toUnderscoreName(String name) {
		StringBuilder sb = new StringBuilder(name.length() + 1);
		if (name.isEmpty() || Character.isDigit(name.charAt(0))) {
			sb.append('_');
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			boolean plain = c < 128 && (Character.isLetterOrDigit(c) || c == '_');
			sb.append(plain ? c : '_');
		}
		return sb.toString();
	}

	public CodeAddress getAddress() {
		return address;
	}

	@Override
	public String getName() {
		return name;
	}

	public SymbolKind getKind() {
		return kind;
	}

	public SymbolSource getSource() {
		return source;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		Symbol that = (Symbol) o;
		return address.equals(that.address) && name.equals(that.name) && kind == that.kind
				&& source == that.source;
	}

	@Override
	public int hashCode() {
		return Objects.hash(address, name, kind, source);
	}

	/**
	 * The name alone, as the function selectors show it.
	 */
	@Override
	public String toString() {
		return name;
	}
}
