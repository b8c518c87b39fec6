package obrilia;

/**
 * The value of a function that returns nothing; the code generator prints no value for it.
 */
public final class VoidValue extends AtomicExpr {
	public VoidValue() {
		checkComplexity();
	}

	@Override
	public String getAltDefaultSize() {
		return "VOID";
	}

	@Override
	protected boolean matchesSame(AtomicExpr other) {
		return true;
	}

	@Override
	public int hashCode() {
		return 57210843;
	}

	@Override
	protected Expression2 copyShallow() {
		return new VoidValue();
	}
}
