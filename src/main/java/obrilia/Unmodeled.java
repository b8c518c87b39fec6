package obrilia;

/**
 * A value whose computation the decompiler does not model.
 */
public final class Unmodeled extends SentinelValue {
	public Unmodeled() {
		checkComplexity();
	}

	@Override
	public String getAltDefaultSize() {
		return "UNMODELED";
	}

	@Override
	protected Expression2 copyShallow() {
		return new Unmodeled();
	}
}
