package obrilia;

/**
 * A value that stands for "not known": an operation with such a child gives this value again.
 * All instances of one kind are equal, and each kind can be made anew without arguments.
 */
public abstract class SentinelValue extends AtomicExpr {

	@Override
	protected boolean matchesSame(AtomicExpr other) {
		return true;
	}

	@Override
	public int hashCode() {
		return getClass().getName().hashCode();
	}
}
