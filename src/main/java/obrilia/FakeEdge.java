/*
 * Leaf expression carrying no data: every FakeEdge matches every other, shares one fixed hash code
 * and prints as FAKE_EDGE.
 */
package obrilia;

public class FakeEdge extends AtomicExpr {

	public FakeEdge() {
		this.checkComplexity();
	}

	@Override
	public String getAltDefaultSize() {
		return "FAKE_EDGE";
	}

	@Override
	protected boolean matchesSame(AtomicExpr expr) {
		return true;
	}

	@Override
	public int hashCode() {
		return 42112431;
	}

	@Override
	protected Expression2 copyShallow() {
		return new FakeEdge();
	}
}
