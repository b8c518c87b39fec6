package obrilia;

/**
 * The value of a parameter of the function, by its index and name; the offset is where the caller
 * passed it.
 */
public final class Argument extends AtomicExpr implements Tagged {
	private final int index;
	private final String name;
	private int offset;

	public Argument(int index, String name) {
		this.index = index;
		this.name = name;
		checkComplexity();
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * The size of the value in bytes.
	 */
	public void setSize(int bytes) {
		setPrimitiveSize(bytes);
	}

	@Override
	public String getAltDefaultSize() {
		return name;
	}

	@Override
	protected boolean matchesSame(AtomicExpr other) {
		Argument that = (Argument) other;
		return index == that.index && offset == that.offset && name.equals(that.name);
	}

	@Override
	public int hashCode() {
		return 31 * index + name.hashCode();
	}

	@Override
	protected Expression2 copyShallow() {
		Argument copy = new Argument(index, name);
		copy.offset = offset;
		return copy;
	}
}
