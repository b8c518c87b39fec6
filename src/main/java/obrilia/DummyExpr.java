/*
 * Atomic placeholder that matches no other atomic expression, shares one fixed hash code, and
 * copies to a fresh instance.
 */
package obrilia;

public final class DummyExpr extends AtomicExpr {
	public DummyExpr() {
		checkComplexity();
	}
	public String getAltDefaultSize() {
		return "DUMMY";
	}
	@Override
	protected boolean matchesSame(AtomicExpr exp) {
		return false;
	}
	public int hashCode() {
		return 9187488;
	}
	@Override
	protected Expression2 copyShallow() {
		return new DummyExpr();
	}
}
