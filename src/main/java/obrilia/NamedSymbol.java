package obrilia;

import javax.annotation.Nullable;

/**
 * The callee of a call: a function named by its symbol, and the address it was called at when
 * the call came from one.
 */
public final class NamedSymbol extends AtomicExpr {
	private final String name;
	@Nullable
	private final CodeAddress address;

	public NamedSymbol(String name) {
		this(name, null);
	}

	public NamedSymbol(String name, @Nullable CodeAddress address) {
		this.name = name;
		this.address = address;
		// A callee names a function and has no value of its own.
		setVoidSize();
		checkComplexity();
	}

	public String getName() {
		return name;
	}

	@Nullable
	public CodeAddress getAddress() {
		return address;
	}

	/**
	 * The symbol carries no signature text of its own, so functions are resolved by name.
	 */
	@Nullable
	public String getSignature() {
		return null;
	}

	@Override
	public String getAltDefaultSize() {
		return name;
	}

	@Override
	protected boolean matchesSame(AtomicExpr other) {
		return name.equals(((NamedSymbol) other).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	protected Expression2 copyShallow() {
		return new NamedSymbol(name, address);
	}
}
