/*
 * A Term2 leaf holding a fixed boolean: evaluation ignores the assignments, simplification returns
 * the node itself, and both printed forms are TRUE or FALSE in upper case.
 */
package obrilia;

import java.util.Map;

public class BoolConstant extends Term2 {
	
	private final boolean value;
	
	public BoolConstant(boolean value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value).toUpperCase();
	}

	public boolean evaluate(Map assignments) {
		return value;
	}
	
	public String toExpression() {
		return String.valueOf(value).toUpperCase();
	}

	public boolean getValue() {
		return value;
	}


	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		BoolConstant that = (BoolConstant) o;

		if (value != that.value) return false;

		return true;
	}

	public int hashCode() {
		return (value ? 1 : 0);
	}

	/**
	 * The argument must be a BoolConstant or the cast fails; equal values give 0, and FALSE sorts
	 * before TRUE, so this FALSE against that TRUE gives -1.
	 */
	protected int compareContents(Term2 st2) {

		boolean that = ((BoolConstant)st2).getValue();

		if (that == this.getValue())
			return 0;
		else if (that)
			return -1;
		else
			return +1;
	}

	public Term2 simplify() {
		return this;
	}
}
