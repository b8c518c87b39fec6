package obrilia;

/**
 * Integer constant leaf holding a fixed-width bit vector. The size is not set here: the caller
 * sets it or it comes with the first equal trait.
 */
public final class IntConstant extends BoolAtom {
	private final BitVector number;

	public IntConstant(BitVector number) {
		this.number = number;
		checkComplexity();
	}

	/**
	 * A value at the default size, as used for offsets and counts in address arithmetic.
	 */
	public IntConstant(long value) {
		this(BitVector.ofWidthLong(getDefaultSize(), value));
	}

	public BitVector getNumber() {
		return number;
	}

	@Override
	public long getUnsignedValue() {
		return number.longValue();
	}

	public long getSignedValue() {
		return Long.parseLong(number.toSignedString());
	}

	/** The value as a long; none for a 64-bit value with its top bit set, which no long holds. */
	@Override
	public Long getConstantLong() {
		return new java.math.BigInteger(number.toDecimalString()).bitLength() < 64 ? number.longValue() : null;
	}

	public boolean isZero() {
		return number.isZero();
	}

	/**
	 * Read as signed: -1, all bits set.
	 */
	public boolean isMinusOne() {
		return number.isAllOnes();
	}

	/**
	 * Read as signed: more than zero.
	 */
	public boolean isPositive() {
		return getSignedValue() > 0;
	}

	public double getDoubleValue() {
		return getUnsignedValue();
	}

	public double getSignedDouble() {
		return getSignedValue();
	}

	/**
	 * True for the value one, the only other value a boolean constant may have.
	 */
	public boolean isBit() {
		return number.isOne();
	}

	@Override
	public String getAltDefaultSize() {
		return number.toSignedString();
	}

	@Override
	protected boolean matchesSame(AtomicExpr other) {
		return number.equals(((IntConstant) other).number);
	}

	@Override
	public int hashCode() {
		return number.hashCode();
	}

	@Override
	protected Expression2 copyShallow() {
		return new IntConstant(number);
	}
}
