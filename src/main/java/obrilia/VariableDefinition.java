/*
 * Describes one variable: its comparison kind, the expression it stands for, a value, and an index
 * set later through setIndex, zero until then. The kind fixes signedness, which selects the
 * condition code and decides compatibility between definitions.
 */
package obrilia;

public class VariableDefinition {
	private int index;
	private final CompareKind type;
	private final Expression2 exp;
	private final BitVector value;

	public VariableDefinition(CompareKind type, Expression2 exp, BitVector value) {
		this.exp = exp;
		this.type = type;
		this.value = value;
	}

	public VariableDefinition(Expression2 expression) {
		this(CompareKind.ExpOnly, expression, BitVector.fromExprLong(expression, 0L));
	}

	public Signedness getSignedness() {
		if (type == CompareKind.LessSigned) return Signedness.SIGNED;
		else if (type == CompareKind.LessUnsigned) return Signedness.UNSIGNED;
		else return Signedness.UNDEF;
	}

	public CondCode toComparison(CmpOp op) {
		return CondCode.of(op, getSignedness());
	}

	public boolean isCompatibleWith(VariableDefinition other) {
		Signedness s1 = getSignedness();
		Signedness s2 = other.getSignedness();
		// UNDEF is compatible with anything; only SIGNED against UNSIGNED is rejected.
		return s1 == Signedness.UNDEF || s2 == Signedness.UNDEF || s1 == s2;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public CompareKind getType() {
		return type;
	}

	public BitVector getValue() {
		return value;
	}

	public Expression2 getExpression() {
		return exp;
	}

	@Override
	public String toString() {
		return "VariableDefinition{" +
				"index=" + index +
				", type=" + type +
				", exp=" + exp +
				", value=" + ((getSignedness() == Signedness.SIGNED ? value.toSignedString() : value.toDecimalString())) +
				'}';
	}
}
