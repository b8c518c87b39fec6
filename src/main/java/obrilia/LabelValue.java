package obrilia;

/**
 * A named location such as a global symbol or the local frame ("local"). It has no size of its
 * own. Once sealed it stands for one object: normalizing gives the same instance.
 */
public final class LabelValue extends AtomicExpr {
	private final String text;
	private boolean sealed;

	public LabelValue(String text) {
		this.text = text;
		checkComplexity();
	}

	public String getText() {
		return text;
	}

	public void seal() {
		sealed = true;
	}

	public boolean isSealed() {
		return sealed;
	}

	@Override
	public Expression2 normalize() {
		if (sealed) {
			return this;
		}
		return super.normalize();
	}

	@Override
	public String getAltDefaultSize() {
		return text;
	}

	@Override
	protected boolean matchesSame(AtomicExpr other) {
		return text.equals(((LabelValue) other).text);
	}

	@Override
	public int hashCode() {
		return text.hashCode();
	}

	@Override
	protected Expression2 copyShallow() {
		return new LabelValue(text);
	}
}
