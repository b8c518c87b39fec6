package obrilia;

/**
 * The name of a symbol where an address is not known, as in "l..." operands.
 */
public final class SymbolName extends Named {
	private final String name;

	public SymbolName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SymbolName && name.equals(((SymbolName) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
