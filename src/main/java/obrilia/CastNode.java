/*
 * Single-child type-conversion node whose byte size must match its child's. Simplification
 * reinterprets the bits of a float constant as an integer constant when this node is Int4 or Int8.
 * It also removes a cast wrapped around a TypeConversionSameSize by returning that conversion's
 * own child.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class CastNode extends CompositeExpression {

	public CastNode(Collection<Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public CastNode(Expression2 child0) {
		super(child0);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		// Runs whether or not constant folding is enabled; the float's bits are kept rather than
		// converted numerically, and the new IntConstant gets the float's byte size.
		if(this.getChild(0) instanceof FloatConstant && (this.size == ValueType.Int4 || this.size == ValueType.Int8)) {
			// float to int

			FloatConstant floatConstant = (FloatConstant) this.getChild(0);
			final BitVector bits = floatConstant.getValue().toBits();
			final IntConstant intConstant = new IntConstant(bits);
			intConstant.setPrimitiveSize(floatConstant.size.getSize());
			return intConstant;
		}
		if(this.getChild(0) instanceof TypeConversionSameSize) {
			final Expression2 arg0 = ((TypeConversionSameSize) this.getChild(0)).getChild(0);
			// A cast over a same-size conversion cancels out, so the inner argument is expected to
			// already have this node's size.
			assert arg0.size == this.size;
			return arg0;
		}
		return this;
	}

	@Override
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.CHILDREN_NO_BOOLS;
	}

	@Override
	public ArityKind childCountRule() {
		return ArityKind.EXACTLY_ONE;
	}

	@Override
	public ChildCountRule childrenRule() {
		return ChildCountRule.ONLY_ONE_CHILD;
	}

	@Override
	public SizeRule sizeRule() {
		return SizeRule.TYPE_CONVERSION_STRICT_SAME_BYTE_SIZE;
	}
}
