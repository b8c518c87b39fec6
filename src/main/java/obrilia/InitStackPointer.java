package obrilia;

/**
 * The value that the stack pointer holds when a function starts, kept in a register of its own.
 */
public class InitStackPointer extends AtomicExpr {
	private Register value;

	public InitStackPointer() {
		checkComplexity();
	}

	/**
	 * The register that keeps the value; the value takes its size.
	 */
	public void setValue(Register value) {
		this.value = value;
		copySizeFrom(value);
	}

	public Register getValue() {
		return value;
	}

	@Override
	public String getAltDefaultSize() {
		return "initial_stack_pointer";
	}

	@Override
	protected boolean matchesSame(AtomicExpr other) {
		return true;
	}

	@Override
	public int hashCode() {
		return 41;
	}

	@Override
	protected Expression2 copyShallow() {
		InitStackPointer copy = new InitStackPointer();
		copy.value = value;
		return copy;
	}
}
