package obrilia;

/**
 * Floating-point constant leaf. Like IntConstant it leaves its size to the caller.
 */
public final class FloatConstant extends AtomicExpr {
	private final CompareOps value;

	public FloatConstant(CompareOps value) {
		this.value = value;
		checkComplexity();
	}

	public CompareOps getValue() {
		return value;
	}

	@Override
	public String getAltDefaultSize() {
		return value.toString();
	}

	@Override
	protected boolean matchesSame(AtomicExpr other) {
		return value.equals(((FloatConstant) other).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	protected Expression2 copyShallow() {
		return new FloatConstant(value);
	}
}
