/*
 * A two-child operation on equal-sized operands that simplification can replace by a flag
 * expression. When both children are integer constants, simplifyChildren builds their sum and each
 * operand's sign bit. It then returns the boolean expression for signed overflow of that sum. With
 * any non-constant child the node is returned unchanged.
 */
package obrilia;

import java.util.Collection;
import java.util.List;

public final class PairSplitOperation extends CompositeExpression {

    public PairSplitOperation(final Collection<Expression2> children) { super(children); checkComplexity(); }

    public PairSplitOperation(final Expression2 child0, final Expression2 child1) { super(child0, child1); checkComplexity(); }

    @Override
    protected Expression2 simplifyChildren(final List<Expression2> children) {
        // The arity rule guarantees exactly two children; the assertion only checks this when
        // assertions are enabled.
        assert childCount() == 2;
        // signed overflow of a + b: sign(a)&sign(b)&!sign(a+b) | !sign(a)&!sign(b)&sign(a+b)
        if (getChild(0) instanceof IntConstant && getChild(1) instanceof IntConstant) {
            final IntConstant const0 = (IntConstant) getChild(0);
            final IntConstant const1 = (IntConstant) getChild(1);
            // The sum exists only so its sign bit can be taken; it is never returned.
            final Expression2 sum = new SumOperation(const0, const1);
            sum.setParent(const0);
            final Expression2 signA, signB, signSum;
            signA = const0.extractSignBit();
            signB = const1.extractSignBit();
            signSum = sum.extractSignBit();
            // Both operands negative but the sum non-negative. In 8 bits, -100 + -100 wraps to 56,
            // so signs 1, 1, 0 make this term true.
            final LogicalAnd sameSign = new LogicalAnd(signA, signB, new LogicalNot(signSum));
            // Both operands non-negative but the sum negative. In 8 bits, 100 + 100 wraps to -56,
            // so signs 0, 0, 1 make this term true.
            final LogicalAnd diffSign = new LogicalAnd(new LogicalNot(signA), new LogicalNot(signB), signSum);
            final LogicalOr result = new LogicalOr(sameSign, diffSign);
            // The result is sized with setBitSize, not with the operand size, because it is a
            // flag.
            result.setBitSize();
            return result;
        }
        return this;
    }

    @Override
    public ChildBoolRule getAltDefaultSize() { return ChildBoolRule.CHILDREN_NO_BOOLS; }

    @Override
    public ArityKind childCountRule() { return ArityKind.EXACTLY_TWO; }

    @Override
    public ChildCountRule childrenRule() { return ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE; }

    @Override
    public SizeRule sizeRule() { return SizeRule.NO_RESTRICTION; }
}
