/*
 * Two-child composite that never rewrites its children. When both children are constants, it folds
 * them into one constant, with the first child's bits placed above the second's.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public class Concat extends CompositeExpression {
	public Concat(Collection children) {
		super(children);
		checkComplexity();
	}
	public Concat(Expression2 a, Expression2 b) {
		super(a, b);
		checkComplexity();
	}
	protected Expression2 simplifyChildren(List children) {
		return this;
	}
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.CHILDREN_NO_BOOLS;
	}
	public ArityKind childCountRule() {
		return ArityKind.EXACTLY_TWO;
	}
	protected Expression2 simplifyAllNumbers(List newList) {
		assert newList.size() == 2;
	
		IntConstant r1 = (IntConstant) newList.get(0);
		IntConstant r2 = (IntConstant) newList.get(1);
		
		// The first constant is widened and shifted left by its own bit width, then ORed with the
		// widened second. For example, one-byte 0x12 and 0x34 give 0x1234.
		BitVector res = r1.getNumber().widen().shl(r1.size.getSize() * 8).or(r2.getNumber().widen());
		return new IntConstant(res);
	}
	public ChildCountRule childrenRule() {
		return ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE;
	}
	public SizeRule sizeRule() {
		return SizeRule.NO_RESTRICTION;
	}
}
