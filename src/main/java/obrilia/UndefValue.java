package obrilia;

/**
 * An undefined value, such as a flag that an instruction leaves undefined.
 */
public final class UndefValue extends SentinelValue {
	public UndefValue() {
		checkComplexity();
	}

	@Override
	public String getAltDefaultSize() {
		return "UNDEF";
	}

	@Override
	protected Expression2 copyShallow() {
		return new UndefValue();
	}
}
