package obrilia;

/**
 * A global location given by its address (a CodeAddress) or by its name (a SymbolName). It has
 * no size of its own. A LongValuedWrapper around it gives it a value of a size.
 */
public final class WrappedValue extends AtomicExpr implements Tagged {
	private final Named value;

	public WrappedValue(Named value) {
		this.value = value;
		checkComplexity();
	}

	public Named getValue() {
		return value;
	}

	public String asString() {
		return value.getName();
	}

	/**
	 * The address for an address; a name alone has no known value.
	 */
	@Override
	public Long getConstantLong() {
		return value instanceof CodeAddress ? ((CodeAddress) value).address : null;
	}

	@Override
	public String getAltDefaultSize() {
		return asString();
	}

	@Override
	protected boolean matchesSame(AtomicExpr other) {
		return value.equals(((WrappedValue) other).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	protected Expression2 copyShallow() {
		return new WrappedValue(value);
	}
}
