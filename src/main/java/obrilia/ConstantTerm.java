/*
 * A Term for a plain TRUE or FALSE whose constant flag is always false; it sorts before every
 * ProductTerm.
 */
package obrilia;

public class ConstantTerm extends Term {

	private final boolean value;

	public ConstantTerm(boolean value) {
		super(false);
		this.value = value;
	}
	
	@Override
	public boolean covers(int minterm) {
		throw new RuntimeException();
	}

	@Override
	public String toString() {
		return Boolean.toString(value).toUpperCase();
	}

	public boolean getValue() {
		return value;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ConstantTerm that = (ConstantTerm) o;

		if (value != that.value)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return (value ? 1 : 0);
	}

	/**
	 * Returns 0 for every non-ProductTerm regardless of value, so sorted sets treat any two
	 * ConstantTerms as duplicates.
	 */
	public int compareTerms(Term obj) {

		if (obj instanceof ProductTerm)
			return -1;
		
		return 0;
	}

	public int compareTo(Object obj) {
		return compareTerms((Term)obj);
	}
}
