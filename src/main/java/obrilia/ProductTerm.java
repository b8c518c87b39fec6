/*
 * A product term holding one Literal per variable in an array, where bit i of a minterm is the
 * value of variable i. The constant flag, which TruthTable sets for don't-care rows, makes the
 * term print in parentheses and sort after unflagged terms. The three-argument constructor
 * replaces one literal in a copied array, leaving the source term unchanged.
 */
package obrilia;

import java.util.Arrays;

public class ProductTerm extends Term {

	private final Literal[] literals;

	public ProductTerm(boolean constant, Literal[] literals) {
		super(constant);
		this.literals = literals;
	}

	public ProductTerm(ProductTerm term, int index, Literal literal) {
		this(term.isConstant(), withLiteral(term, index, literal));
	}

	private static Literal[] withLiteral(ProductTerm term, int index,
			Literal literal) {
		Literal[] literals = Arrays.copyOf(term.literals, term.literals.length);
		literals[index] = literal;
		return literals;
	}

	public Literal getLiteral(int index) {
		return literals[index];
	}

	@Override
	public boolean covers(int minterm) {

		for (int varIndex = 0; varIndex < literals.length; varIndex++) {
			Literal lit = literals[varIndex];
			
			if (lit != Literal.Normal && lit != Literal.Negated)
				continue;

			// For minterm 5 (binary 101) and literals Normal, Negated, NotPresent: variable 0 is 1
			// and Normal, variable 1 is 0 and Negated, variable 2 is skipped, so the term covers
			// it.
			boolean termValue = (minterm & (1 << varIndex)) != 0;

			if (lit == Literal.Normal && !termValue)
				return false;

			if (lit == Literal.Negated && termValue)
				return false;
		}

		return true;
	}

	public int literalCount() {
		return literals.length;
	}

	@Override
	public String toString() {

		StringBuilder str = new StringBuilder();

		for (int i = 0; i < literals.length; i++) {
			Literal literal = literals[i];

			String varName = VariableNames.name(i);

			if (literal == Literal.Normal)
				str.append(varName);

			else if (literal == Literal.Negated)
				str.append(varName).append("'");
			
			// Literal.NotPresent
		}

		if (isConstant())
			return "(" + str + ")";

		return str.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		ProductTerm that = (ProductTerm) o;

		if (!Arrays.equals(literals, that.literals))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return literals != null ? Arrays.hashCode(literals) : 0;
	}

	/**
	 * ConstantTerms come first, then unflagged before flagged terms, then the first differing
	 * position decides: a present literal sorts before NotPresent and Normal before Negated, so
	 * a'b sorts after ab.
	 */
	public int compareTerms(Term obj) {
		
		if (obj instanceof ConstantTerm)
			return +1;
		
		if (obj.isConstant() != isConstant())
			return isConstant() ? +1 : -1;
		
		ProductTerm that = (ProductTerm) obj;
		
		assert this.literals.length == that.literals.length;
		
		for (int i = 0; i < literals.length; i++) {
			
			Literal lit1 = this.literals[i];
			Literal lit2 = that.literals[i];
			
			if (lit1 == lit2)
				continue;

			if (lit1 == Literal.NotPresent)
				return +1;
			
			if (lit2 == Literal.NotPresent)
				return -1;
			
			if (lit1 == Literal.Negated)
				return +1;
			
			if (lit2 == Literal.Negated)
				return -1;
			
			assert false;
		}
		
		return 0;
	}

	public int compareTo(Object obj) {
		return compareTerms((Term)obj);
	}
}
