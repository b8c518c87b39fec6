/*
 * Bit-move node whose four children are a source expression plus the bit count, source position
 * and destination position of a copy. getModel reads those three as a ConcreteModel once all are
 * IntConstants. simplifyChildren tries rewrites in a fixed order: a zero source, nested shifts
 * merged through shiftByModel, byte moves inside BoolsToBytes, shifts over a ZeroExtendExpr,
 * distribution over OrNode and BitwiseAnd, and finally bit-by-bit evaluation of an IntConstant
 * source. shiftBy builds new nodes and is also how merged shifts re-enter the tree.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

public final class ShiftBits extends CompositeExpression {
	private static final Log LOG = Log.get(ShiftBits.class);
	public static final int ARG_COUNT = 2;

	public static Expression2 shiftBy(Expression2 expr, long numBits, long srcPos, long destPos) {
		// Moving no bits yields a zero shaped like the source, which is refused for a float
		// expression.
		if (numBits == 0) {
			if (expr.size.isFloat()) {
				throw new RuntimeException("Convert the expression to an int before. exp=" + expr);
			}
			return OperandParser.constant(0, expr);
		}

		IntConstant numBitsNode = OperandParser.constant(numBits, 2);
		IntConstant srcPosNode = OperandParser.constant(srcPos, 2);
		IntConstant destPosNode = OperandParser.constant(destPos, 2);

		return new ShiftBits(expr, numBitsNode, srcPosNode, destPosNode);
	}

	public ShiftBits(Collection<Expression2> children) {
		super(children);
		this.checkComplexity();
	}

	public ShiftBits(Expression2 child0, Expression2 child1, Expression2 child2, Expression2 child3) {
		super(child0, child1, child2, child3);
		this.checkComplexity();
	}

	@Override
	protected Expression2 simplifyChildren(List<Expression2> simpChildren) {
		Expression2 srcNode = this.getChild(0);
		// Shifting a zero gives a zero, so the source itself is returned.
		if(srcNode.isConstantValue(0)) {
			return srcNode;
		}
		ConcreteModel model = this.getModel();

		if (srcNode instanceof ShiftBits) {
			// combine two shifts into one

			ShiftBits innerShift = (ShiftBits) this.getChild(0);
			ConcreteModel model2 = innerShift.getModel();
			// Merging needs concrete parameters on both shifts; the merged shift reads directly
			// from the inner shift's source.
			if(model != null && model2 != null) {
				return shiftByModel(model, model2, innerShift.getChild(0));
			}
		}
		// A move of 8 bits from bit 8 to bit 0 drops the first eight booleans and appends eight
		// one-bit false constants, so the list keeps its length.
		if(srcNode instanceof BoolsToBytes && model != null && model.matches(8, 8, 0)) {
			BoolsToBytes a = (BoolsToBytes) srcNode;
			List<Expression2> args = new ArrayList<>(a.getChildren());
			for(int jk = 0; jk < 8; jk++) {
				args.remove(0);
				BooleanConstant newLast = new BooleanConstant(false);
				newLast.setBitSize();
				args.add(newLast);
			}
			return new BoolsToBytes(args);
		}
		// The reverse move, 8 bits from bit 0 to bit 8, drops the last eight booleans and inserts
		// eight false constants at the front.
		if(srcNode instanceof BoolsToBytes && model != null && model.matches(8, 0, 8)) {
			BoolsToBytes a = (BoolsToBytes) srcNode;
			List<Expression2> args = new ArrayList<>(a.getChildren());
			for(int jk = 0; jk < 8; jk++) {
				args.remove(args.size() - 1);
				BooleanConstant newZero = new BooleanConstant(false);
				newZero.setBitSize();
				args.add(0, newZero);
			}
			return new BoolsToBytes(args);
		}
		if(srcNode instanceof ZeroExtendExpr && model != null) {
			ZeroExtendExpr zext = (ZeroExtendExpr) srcNode;
			Expression2 zextChild = zext.getChild(0);
			// Width of the unextended value in bits; e.g. a child of size 2 gives 16.
			int fullZTypeSize = zextChild.size.getSize() * 8;
			// Copying the whole inner value in place changes nothing, so the extension itself is
			// the result.
			if( model.matches(fullZTypeSize, 0, 0) ) {
				return zext;
			}
			// Every selected bit lies in the zero-filled extension, so the result is a zero built
			// from this node.
			if( model.srcPos >= fullZTypeSize) {
				return new IntConstant(BitVector.fromExprLong(this, 0));
			}
			// With destination 0, the shift is applied to the inner value and then re-extended;
			// e.g. inner width 16 and model (8, 4, 0) call shiftByModel against (16, 0, 0).
			if( model.destPos == 0) {
				Expression2 res = shiftByModel(model, new ConcreteModel(fullZTypeSize, 0, 0), zextChild);
				res.addEqualTrait(zextChild);
				return new ZeroExtendExpr(res);
			}
		}
		// Distributes the shift over each operand of an OR or AND, sharing the same three
		// parameter children, and rebuilds a node of the same class; this runs even when the
		// parameters are not constants.
		if(this.getChild(0) instanceof OrNode || this.getChild(0) instanceof BitwiseAnd) {
			CompositeExpression a = (CompositeExpression) this.getChild(0);
			List<Expression2> args = new ArrayList<>();
			for(Expression2 b : a.getChildren()) {
				final ShiftBits shiftBits = new ShiftBits(b, this.getChild(1), this.getChild(2), this.getChild(3));
				shiftBits.addEqualTrait(b);
				args.add(shiftBits);
			}
			return NodeFactory.INSTANCE.createWithChildren(a.getClass(), args);
		}

		if(model == null ) {
			return this;
		}

		// With a constant source, each moved bit is computed: start from zero and copy bit srcPos
		// + j to destPos + j. E.g. source 0b1010 with model (2, 1, 0) copies bit 1 (a 1) to bit 0
		// and bit 2 (a 0) to bit 1, giving 1.
		if(this.getChild(0) instanceof IntConstant) {
			IntConstant src = (IntConstant) this.getChild(0);
			BitVector out = BitVector.fromExprLong(this, 0);
			for(int j = 0; j < model.numBits; j++) {
				long srcBit = model.srcPos + j;
				// Source bits below zero or past the constant's width are skipped, leaving zero at
				// those destination bits.
				if(srcBit < 0 || srcBit >= src.size.getSize() * 8) {
					continue;
				}
				srcBit = Math.toIntExact(srcBit);
				boolean bitVal = src.getNumber().testBit((int) srcBit);
				out = out.withBit(BitVector.ofWidthLong(2, model.destPos + j), bitVal);
			}
			return new IntConstant(out);
		}
		return this;
	}

	/**
	 * Composes an inner shift sm2 with an outer shift sm over the inner source zextChild, so only
	 * bits that the inner shift writes and the outer one reads survive. The overlap is moved back
	 * by the inner shift to find where those bits start in the source, and forward by the outer
	 * shift to find where they land. E.g. inner (16, 0, 0) and outer (8, 4, 0) have shifts 0 and
	 * -4, so an 8-bit overlap starting at 4 gives shiftBy(zextChild, 8, 4, 0).
	 */
	private Expression2 shiftByModel(ConcreteModel sm, ConcreteModel sm2, Expression2 zextChild) {
		Range destRange = sm2.destRange();
		Range srcRange = sm.srcRange();
		Range intersection = destRange.intersect(srcRange);
		// No overlapping bits means nothing is copied, so the result is a zero shaped like the
		// source.
		if(intersection.getCount() == 0) {
			return OperandParser.constant(0, zextChild);
		}
		Range innerRangeInner = intersection.shiftBy(-sm2.shift());
		Range innerRangeOuter = intersection.shiftBy(sm.shift());
		return shiftBy(zextChild, intersection.getCount(), innerRangeInner.getStart(), innerRangeOuter.getStart());
	}

	/**
	 * Returns null unless all three parameter children are IntConstants, and every caller checks
	 * for null before using the model.
	 */
	@Nullable
	public ConcreteModel getModel() {
		if (this.getChild(1) instanceof IntConstant && this.getChild(2) instanceof IntConstant && this.getChild(3) instanceof IntConstant) {
			int numBits = ((IntConstant) this.getChild(1)).getNumber().intValue();
			int srcPos = ((IntConstant) this.getChild(2)).getNumber().intValue();
			int destPos = ((IntConstant) this.getChild(3)).getNumber().intValue();
			return new ConcreteModel(numBits, srcPos, destPos);
		}
		return null;
	}

	@Override
	public ChildBoolRule getAltDefaultSize() {
		return ChildBoolRule.CHILDREN_NO_BOOLS;
	}

	@Override
	public ArityKind childCountRule() {
		return ArityKind.EXACTLY_FOUR;
	}

	@Override
	public ChildCountRule childrenRule() {
		return ChildCountRule.CHILDREN_HAVE_EQUAL_SIZE_EXCEPT_FIRST_ONE;
	}

	@Override
	public SizeRule sizeRule() {
		return SizeRule.SAME_SIZE_AS_PARENT;
	}
}
