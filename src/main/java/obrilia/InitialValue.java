package obrilia;

/**
 * The value a register holds when the function is entered, before any statement sets it.
 */
public final class InitialValue extends AtomicExpr {
	public final String register;

	public InitialValue(String register) {
		this.register = register;
		checkComplexity();
	}

	@Override
	public String getAltDefaultSize() {
		return "initial_" + register;
	}

	@Override
	protected boolean matchesSame(AtomicExpr other) {
		return register.equals(((InitialValue) other).register);
	}

	@Override
	public int hashCode() {
		return register.hashCode() + 17;
	}

	@Override
	protected Expression2 copyShallow() {
		return new InitialValue(register);
	}
}
