/*
 * Leaf expression holding one CmpOp comparison kind, given directly or as a symbol string. Two
 * CompareOps match and hash alike exactly when they hold the same kind, and the constructor sets a
 * primitive size of 1.
 */
package obrilia;

public final class CompareOp extends AtomicExpr {

	/**
	 * Linear search over every CmpOp by symbol; an unknown symbol throws RuntimeException.
	 */
	public static CmpOp fromSymbol(String symbol) {
		for (CmpOp op : CmpOp.values()) {
			if (op.symbol.equals(symbol)) {
				return op;
			}
		}
		throw new RuntimeException("Unknown compare '" + symbol + "'.");
	}

	private final CmpOp compare;

	public CompareOp(CmpOp compare) {
		this.compare = compare;
		this.checkComplexity();
		setPrimitiveSize(1);
	}

	public CompareOp(String symbol) {
		this(fromSymbol(symbol));
	}


	@Override
	public String getAltDefaultSize() {
		return compare.symbol;
	}

	public CmpOp getCompare() {
		return compare;
	}

	@Override
	protected boolean matchesSame(AtomicExpr expr) {
		CompareOp other = (CompareOp) expr;
		return this.compare == other.compare;
	}

	@Override
	public int hashCode() {
		return compare.hashCode();
	}

	@Override
	protected Expression2 copyShallow() {
		return new CompareOp(compare);
	}
}
