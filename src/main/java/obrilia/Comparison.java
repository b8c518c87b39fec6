/*
 * A Term2 leaf relating a numbered variable to a constant bit vector under a signedness. tighten
 * turns an inclusive bound into a strict one, and simplify delegates to it; negate flips only the
 * relation and keeps variable, sign and value; getMode merges relation and sign into the CondCode
 * that holdsBetween applies to two concrete values.
 */
package obrilia;

import java.util.Map;

public class Comparison extends Term2 {
	
	private final Variable variable;
	private final Signedness sign;
	private final CmpOp relation;
	private final BitVector value;
	
	public Comparison(Variable lit, CmpOp relation, Signedness sign, BitVector value) {
		
		// Only equality relations may leave the sign UNDEF; ordering relations need SIGNED or
		// UNSIGNED, and this is checked only when assertions are enabled.
		assert relation.isEquality() || sign != Signedness.UNDEF
			: "The sign '" + sign + "' is not sufficent for '" + relation + "'";

		this.value = value;
		this.relation = relation;
		this.sign = sign;

		this.variable = lit;
	}

	public boolean evaluate(Map assignments) {
		throw new RuntimeException();
	}

	public String toExpression() {
		return toString();
	}

	public String toString() {
		String d1;

		if (sign == Signedness.SIGNED)
			d1 = "s";
		else if (sign == Signedness.UNSIGNED)
			d1 = "u";
		else
			d1 = "";

		return String.format("Cmp(%s %s%s %s)", variable, d1, relation
				, sign == Signedness.SIGNED ? value.toSignedString() : value
						.toDecimalString());
	}

	/**
	 * Orders by variable index, then by value compared as unsigned, then by relation order; the
	 * sign is never consulted.
	 */
	protected int compareContents(Term2 st2) {

		Comparison that = (Comparison) st2;

		int i = this.variable.compareIndex(that.variable);
		
		if (i != 0)
			return i;
		
		if (this.value.compareWith(CondCode.UNSIGNED_LESS, that.value))
			return -1;
	
		if (this.value.compareWith(CondCode.UNSIGNED_MORE, that.value))
			return +1;
		
		return this.relation.compareTo(that.relation);
	}
	
	public Comparison tighten() {
		
		// x >= 5 becomes x > 4 and x <= 5 becomes x < 6; at the minimum (or maximum) for the sign
		// no stricter bound exists, so the comparison is returned unchanged.
		if (relation == CmpOp.MORE_EQUAL && !value.isMinValue(sign))
			return new Comparison(variable, CmpOp.MORE, sign, value.dec());
		
		if (relation == CmpOp.LESS_EQUAL && !value.isMaxValue(sign))
			return new Comparison(variable, CmpOp.LESS, sign, value.inc());

		return this;
	}
	
	public Variable getVariable() {
		return variable;
	}
	
	public CmpOp getRelation() {
		return relation;
	}
	
	public BitVector getValue() {
		return value;
	}
	
	public Signedness getSign() {
		return sign;
	}
	
	public Term2 negate() {
		return new Comparison(variable, relation.negate(), sign, value);
	}

	public boolean holdsBetween(BitVector left, BitVector right) {
		return BitVector.compare(left, getMode(), right);
	}
	
	public CondCode getMode() {
		return CondCode.of(relation, sign);
	}

	public Term2 simplify() {
		return tighten();
	}
}
