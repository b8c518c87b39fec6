package obrilia;

/**
 * The name of a part, such as a parameter, a union member or a result, used as a key beside an
 * expression.
 */
public final class NameExp extends AtomicExpr {
	private final String name;

	private NameExp(String name) {
		this.name = name;
		// A name labels a value and has no value of its own.
		setVoidSize();
		checkComplexity();
	}

	public static NameExp of(String name) {
		return new NameExp(name);
	}

	public String getName() {
		return name;
	}

	@Override
	public String getAltDefaultSize() {
		return name;
	}

	@Override
	protected boolean matchesSame(AtomicExpr other) {
		return name.equals(((NameExp) other).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	protected Expression2 copyShallow() {
		return new NameExp(name);
	}
}
