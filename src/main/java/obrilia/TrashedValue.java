package obrilia;

/**
 * A value an instruction destroys without saying what it becomes.
 */
public final class TrashedValue extends SentinelValue {
	public TrashedValue() {
		checkComplexity();
	}

	@Override
	public String getAltDefaultSize() {
		return "TRASHED";
	}

	@Override
	protected Expression2 copyShallow() {
		return new TrashedValue();
	}
}
