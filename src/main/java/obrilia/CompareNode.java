/*
 * Three-child comparison node laid out as left operand, CompareOp, right operand. Simplification
 * strips matching zero-extensions from both sides and moves a lone BoolAtom to the right while
 * swapping the operator's sides. With folding on, it turns two float constants into a
 * BooleanConstant. negated builds the opposite comparison on the same operands.
 */
package obrilia;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The size of this node is 1 bit. See {@link CompareOp} for the operation. */
public final class CompareNode extends TernaryOperation {

	public CompareNode(Collection<Expression2> children) {
		super(children);
		this.checkComplexity();
		setBitSize();

		// An empty child list skips linking the operands and the operator check.
		if (children.isEmpty()) {
			return;
		}

		// Links the equal traits of the left and right operands before checking the operator slot.
		this.getChild(0).addEqualTrait(this.getChild(2));

		assert this.getChild(1) instanceof CompareOp;
	}

	public CompareNode(String opcode, Expression2 arg0, Expression2 arg1) {
		this(Arrays.asList(arg0, new CompareOp(opcode), arg1));
	}

	public CompareNode(CmpOp opcode, Expression2 arg0, Expression2 arg1) {
		this(Arrays.asList(arg0, new CompareOp(opcode), arg1));
	}

	@Override
	public TernaryOperation negated() {
		// The copy uses compareKind().negate() on the same two operands and takes this node's
		// equal traits.
		final CompareNode copy = new CompareNode(compareKind().negate(), getChild(0), getChild(2));
		copy.addEqualTrait(this);
		return copy;
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {

		if(this.getChild(0) instanceof ZeroExtendExpr && this.getChild(2) instanceof ZeroExtendExpr) {
			ZeroExtendExpr leftZeroExtend = (ZeroExtendExpr) this.getChild(0);
			ZeroExtendExpr rightZeroExtend = (ZeroExtendExpr) this.getChild(2);
			// The extensions are dropped only when both zero-extended inputs have the same size,
			// so both sides still compare at one width.
			if(leftZeroExtend.getChild(0).size == rightZeroExtend.getChild(0).size) {
				return new CompareNode(compareKind(), leftZeroExtend.getChild(0), rightZeroExtend.getChild(0));
			}
		}
		// The rule fires only when the right side is not a BoolAtom, and swapSides adjusts the
		// operator for the exchanged operands.
		if (this.getChild(0) instanceof BoolAtom && !(this.getChild(2) instanceof BoolAtom)) {
			// put booleans to the right side
			return new CompareNode(compareKind().swapSides(), this.getChild(2), this.getChild(0));
		}

		//  0.5 < 0.8 -> true

		if (Config.INSTANCE.foldConstants) {

			if (this.getChild(0) instanceof FloatConstant && this.getChild(2) instanceof FloatConstant) {
				FloatConstant arg0 = (FloatConstant) this.getChild(0);
				CompareOp operator = (CompareOp) this.getChild(1);
				FloatConstant arg1 = (FloatConstant) this.getChild(2);

				// Compares the two constant values with the operator held in the middle child.
				BooleanConstant result = new BooleanConstant(CompareOps.compare(arg0.getValue(), operator.getCompare(), arg1.getValue()));

				return result;
			}
		}

		return this;
	}

	/**
	 * Reads the operator from the middle child and throws ClassCastException if that slot holds
	 * anything else.
	 */
	public CmpOp compareKind() {
		return ((CompareOp)this.getChild(1)).getCompare();
	}

	@Override
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.CHILDREN_NO_BOOLS;
	}

	@Override
	public ArityKind childCountRule() {
		return ArityKind.EXACTLY_THREE;
	}
}
