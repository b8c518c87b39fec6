/*
 * Base for sum-of-products terms: a fixed constant flag plus an abstract minterm coverage test.
 */
package obrilia;

public abstract class Term implements Comparable {

	private final boolean constant;

	protected Term(boolean constant) {
		this.constant = constant;
	}

	public abstract boolean covers(int minterm);

	public boolean isConstant() {
		return constant;
	}
}
