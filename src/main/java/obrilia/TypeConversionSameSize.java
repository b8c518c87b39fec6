package obrilia;

import java.util.Collection;
import java.util.List;

/**
 * Reinterprets the bits of an integer as a float of the same byte size (INT_TO_FLOATBITS).
 */
public final class TypeConversionSameSize extends CompositeExpression {

	public TypeConversionSameSize(Collection<? extends Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public TypeConversionSameSize(Expression2 child0) {
		super(child0);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		// The bits of a float read as an integer and back are the float itself.
		if (this.getChild(0) instanceof CastNode) {
			final Expression2 arg0 = ((CastNode) this.getChild(0)).getChild(0);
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
