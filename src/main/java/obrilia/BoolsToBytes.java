/*
 * Composite of boolean children, one per bit of its integer size. setSize asserts that there are
 * exactly eight children per byte. When every child is a constant, simplifyAllNumbers packs them
 * into one IntConstant.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public class BoolsToBytes extends CompositeExpression {
	public BoolsToBytes(Collection vals) {
		super(vals);
		checkComplexity();
	}
	protected Expression2 simplifyChildren(List children) {
		return this;
	}
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.CHILDREN_ONLY_BOOLS;
	}
	public void setSize(ValueType v) {
		assert childCount() == v.getSize() * 8 : "The expression has size " + v + " but hasn't the correct amount of children. this=" + this;
		super.setSize(v);
	}
	public ArityKind childCountRule() {
		return ArityKind.MULTIPLE_OF_EIGHT;
	}
	public ChildCountRule childrenRule() {
		return ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE;
	}
	public SizeRule sizeRule() {
		return SizeRule.NO_RESTRICTION;
	}
	protected Expression2 simplifyAllNumbers(List newList) {
		// Starting from zero, each true child at index i sets bit i. For example, with a one-byte
		// size and only children 0 and 2 true, the result is binary 101, which is 5.
		BitVector res = BitVector.fromExprLong(this, 0);
		
		for (int i = 0; i < size.getSize() * 8; i++) {
			if (((BooleanConstant) newList.get(i)).getValue()) {
				res = res.withBit(BitVector.ofWidthLong(4, i), true);
			}
		}
		
		return new IntConstant(res);
	}
	public int getComplexity() {
		// Atomic children add nothing to the count. Only composite children add their own
		// complexity to the base of 1.
		int res = 1;
		for (Expression2 child : getChildren()) {
			if (!(child instanceof AtomicExpr)) {
				res += child.getComplexity();
			}
		}
		return res;
	}
}
