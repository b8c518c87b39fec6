/*
 * Abstract base for two-child integer operations whose simplifyChildren rewrites a few operand
 * patterns into smaller or reshaped trees, and returns the node itself when none applies. Each
 * rewrite builds new nodes and links them to existing ones with addEqualTrait, so sizes carry
 * across and the equivalence is recorded. Constants are combined through BitVector arithmetic, and
 * the result is rebuilt through NodeFactory with this node's own concrete class. Both constructors
 * run checkComplexity once the children are set.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BinaryBitOp extends CompositeExpression {
	protected BinaryBitOp(Collection<Expression2> c) {
		super(c);
		checkComplexity();
	}
	protected BinaryBitOp(Expression2 a, Expression2 b) {
		super(a, b);
		checkComplexity();
	}
	protected Expression2 simplifyChildren(List children) {
		// Float-sized nodes are returned unchanged, so none of the integer rewrites below apply to
		// them.
		if (size.isFloat()) {
			return this;
		}
		
		// Two equal operands collapse to the constant 1, built by OperandParser.of with this node
		// passed along.
		if (getChild(0).equals(getChild(1))) {
			return OperandParser.of(1L, this);
		}
		if (getChild(1) instanceof IntConstant) {
			IntConstant n = (IntConstant) getChild(1);
			// A zero right operand yields the left child itself. A minus-one right operand on a
			// RemainderNode becomes a negation of the left child instead.
			if (n.isZero()) {
				return getChild(0);
			}
			if (n.isMinusOne() && this instanceof RemainderNode) {
				NegationExpr res = new NegationExpr(getChild(0));
				res.addEqualTrait(getChild(0));
				return res;
			}
		}
		if (getChild(0) instanceof BinaryBitOp && getChild(1) instanceof IntConstant) {
			BinaryBitOp c0 = (BinaryBitOp) getChild(0);
			IntConstant n2 = (IntConstant) getChild(1);
			if (c0.getChild(1) instanceof IntConstant) {
				Expression2 child = c0.getChild(0);
				IntConstant n1 = (IntConstant) c0.getChild(1);
				// Folding needs the inner node to be the same concrete class as this one. A
				// mismatch is reported as a signedness conflict and throws.
				if (!c0.getClass().equals(getClass())) {
					throw new RuntimeException("Different signess in " + this);
				}
				// folds the two constants of a nested operation of the same kind into one
				BitVector resv;
				// RemainderNode multiplies the two constants as signed values, and other classes
				// use the plain product. For example, inner constant 2 and outer constant 3 give
				// 6, rebuilt as the same operation on child and 6.
				if (this instanceof RemainderNode) {
					resv = n2.getNumber().mulSigned(n1.getNumber());
				} else {
					resv = n2.getNumber().mul(n1.getNumber());
				}
				IntConstant n3 = new IntConstant(resv);
				n3.addEqualTrait(this);
				return NodeFactory.INSTANCE.create(this.getClass(), child, n3);
			}
		}
		// A MulExpr over a type conversion of another MulExpr is rebuilt as one conversion around
		// a new inner tree. The new inner nodes take b's size through addEqualTrait, and the outer
		// conversion takes this node's size.
		if (this instanceof MulExpr && getChild(0) instanceof TypeConversionExpr) {
			TypeConversionExpr tc = (TypeConversionExpr) getChild(0);
			if (tc.getChild(0) instanceof MulExpr) {
				MulExpr mul1 = (MulExpr) tc.getChild(0);
				Expression2 a = mul1.getChild(0);
				Expression2 b = mul1.getChild(1);
				Expression2 c = getChild(1);
				
				// c is zero-extended and then used as a factor on b inside the inner
				// product.
				Expression2 zec = new ZeroExtendExpr(c);
				zec.addEqualTrait(b);
				
				Expression2 bc = new ShiftExpr(b, zec);
				bc.addEqualTrait(b);
				
				Expression2 abc = new MulExpr(a, bc);
				abc.addEqualTrait(b);
				
				Expression2 res = new TypeConversionExpr(abc);
				res.addEqualTrait(this);
				return res;
			}
		}
		if (this instanceof MulExpr && getChild(1) instanceof IntConstant) {
			IntConstant n2 = (IntConstant) getChild(1);
			// Only a right constant with exactly one set bit qualifies, such as 8 (binary 1000).
			// The multiplication is then pushed into each child of the And or Or node, which is
			// rebuilt with its own class.
			if (n2.getNumber().popCount() == 1 && (getChild(0) instanceof BitwiseAnd || getChild(0) instanceof OrNode)) {
				// (a & b) * c should be (a * c & b * c)
				// (a | b) * c should be (a * c | b * c)
				CompositeExpression c0 = (CompositeExpression) getChild(0);
				List newC = new ArrayList();
				for (Expression2 oc : c0) {
					Expression2 mulvv = new MulExpr(oc, n2);
					mulvv.addEqualTrait(this);
					newC.add(mulvv);
				}
				return NodeFactory.INSTANCE.createWithChildren(c0.getClass(), newC);
			}
		}
		return this;
	}
	/**
	 * These rule getters declare that the children are non-boolean, exactly two in number, of
	 * equal size, and the same size as this node.
	 */
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.CHILDREN_NO_BOOLS;
	}
	public ArityKind childCountRule() {
		return ArityKind.EXACTLY_TWO;
	}
	public ChildCountRule childrenRule() {
		return ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE;
	}
	public SizeRule sizeRule() {
		return SizeRule.SAME_SIZE_AS_PARENT;
	}
}
