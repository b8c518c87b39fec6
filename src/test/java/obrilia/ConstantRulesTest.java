package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * The rules the leaves of the expression tree rest on: how sizes pass between expressions, how
 * constants compare, how a leaf is replaced, and what counts as a boolean.
 */
public class ConstantRulesTest {

	private static Register register(String name, int bytes) {
		Register r = new Register(name);
		r.setPrimitiveSize(bytes);
		return r;
	}

	private static IntConstant constant(long value, int bytes) {
		IntConstant c = new IntConstant(BitVector.ofWidthLong(bytes, value));
		c.setPrimitiveSize(bytes);
		return c;
	}

	@Test
	public void anEqualTraitGivesTheMissingSizeAndIsRecorded() {
		Register eax = register("eax", 4);
		IntConstant seven = new IntConstant(BitVector.ofWidthLong(4, 7));
		seven.addEqualTrait(eax);
		assertSame(ValueType.Int4, seven.size);
		assertTrue(DecompilerContext.INSTANCE.traitsOf(seven).contains(new TraitEqual(seven.eid, eax.eid)));
	}

	@Test
	public void differentSizesDoNotJoin() {
		try {
			register("ax", 2).addEqualTrait(register("eax", 4));
			fail("a 2-byte and a 4-byte value were made equal");
		} catch (RuntimeException expected) {
			// different primitive sizes
		}
		try {
			register("eax", 4).setPrimitiveSize(2);
			fail("a known size was overwritten");
		} catch (IllegalArgumentException expected) {
			// want-to-set-size
		}
	}

	@Test
	public void constantsCompareAtTheirOwnWidth() {
		assertTrue(constant(0xff, 1).isConstantValue(-1));
		assertTrue(constant(0xff, 1).isConstantValue(255));
		assertFalse(constant(0xff, 2).isConstantValue(-1));
		assertEquals(-1, constant(0xff, 1).getSignedValue());
		assertEquals(255, constant(0xff, 1).getUnsignedValue());
	}

	@Test
	public void aReplacedLeafBecomesAFreshCopyOfItsReplacement() {
		Register eax = register("eax", 4);
		IntConstant three = constant(3, 4);
		Map rules = Collections.singletonMap(register("eax", 4), three);
		Expression2 replaced = eax.replace(rules, null);
		assertEquals(three, replaced);
		assertNotSame(three, replaced);
		assertSame(ValueType.Int4, replaced.size);

		BinaryFolder refuse = new BinaryFolder() {
			@Override
			public Expression2 fold(Expression2 original, Expression2 replacement) {
				return null;
			}
		};
		assertSame(eax, eax.replace(rules, refuse));
		assertSame(eax, eax.replace(Collections.singletonMap(register("ebx", 4), three), null));
	}

	/** An AND drops only an all-ones mask and becomes zero only with a zero: ax & 0xff00 stays. */
	@Test
	public void anAndKeepsAPartialMask() {
		Expression2 high = new BitwiseAnd(Arrays.asList(register("ax", 2), constant(0xff00, 2)));
		high.setPrimitiveSize(2);
		assertEquals("AND(ax, 0xff00)", high.simplify().toString());
		Expression2 all = new BitwiseAnd(Arrays.asList(register("ax", 2), constant(0xffff, 2)));
		all.setPrimitiveSize(2);
		assertEquals(register("ax", 2), all.simplify());
		Expression2 none = new BitwiseAnd(Arrays.asList(register("ax", 2), constant(0, 2)));
		none.setPrimitiveSize(2);
		assertTrue(none.simplify().isConstantValue(0));
	}

	/** (ax | bx) & cx & dx and (ax | bx) & [si] & dx are not distributed as if dx were not there. */
	@Test
	public void anAndOfThreeKeepsItsThirdChild() {
		Expression2 load = new LiftExpr(register("si", 2));
		load.setPrimitiveSize(2);
		for (Expression2 other : Arrays.asList(register("cx", 2), load)) {
			Expression2 or = OrNode.of(register("ax", 2), register("bx", 2));
			or.setPrimitiveSize(2);
			Expression2 and = new BitwiseAnd(Arrays.asList(or, other, register("dx", 2)));
			and.setPrimitiveSize(2);
			String simplified = and.simplify().toString();
			assertTrue(simplified, simplified.contains("dx"));
		}
	}

	/** A float constant is read from its bits: negative, and of 10 bytes below one. */
	@Test
	public void floatConstantsAreReadFromTheirBits() {
		assertEquals(CompareOps.of(FloatSize.F4, -0.5), BitVector.ofWidthLong(4, 0xbf000000L).toFloat());
		assertEquals(CompareOps.of(FloatSize.F10, -1.5),
				BitVector.ofWidthBig(10, new BigInteger("bfffc000000000000000", 16)).toFloat());
		assertEquals(CompareOps.of(FloatSize.F10, 0.5),
				BitVector.ofWidthBig(10, new BigInteger("3ffe8000000000000000", 16)).toFloat());
	}

	/** Folded float comparisons follow IEEE: NaN is unordered, -0.0 equals 0.0. */
	@Test
	public void floatConstantsCompareAsIeeeFloats() {
		CompareOps nan = CompareOps.of(FloatSize.F8, Double.NaN);
		assertFalse(CompareOps.compare(nan, CmpOp.EQUAL, nan));
		assertFalse(CompareOps.compare(CompareOps.of(FloatSize.F8, -0.0), CmpOp.LESS, CompareOps.of(FloatSize.F8, 0.0)));
	}

	/** A child that a rewriter replaces by a node of no size takes the size of the one it replaces. */
	@Test
	public void aRewrittenChildTakesTheSizeItReplaces() {
		Expression2 high = new BitwiseAnd(Arrays.asList(register("ax", 2), constant(0xff00, 2)));
		high.setPrimitiveSize(2);
		Expression2 ax = OrNode.of(high, constant(0x2, 2));
		ax.setPrimitiveSize(2);
		Rewriter toBits = e -> e instanceof BitwiseAnd ? ShiftBits.shiftBy(register("ax", 2), 8, 8, 8) : e;
		Expression2 bits = ((CompositeExpression) new RecursiveReplacer(toBits).replace(ax)).getChild(0);
		assertTrue(bits.toString(), bits instanceof ShiftBits);
		assertSame(ValueType.Int2, bits.size);
	}

	/** ABS(eax * -4) takes the constant out as ABS(eax) * 4, each new node of the size of eax. */
	@Test
	public void anAbsoluteValueTakesOutANegativeFactor() {
		Expression2 product = new DivNode(register("eax", 4), constant(-4, 4));
		product.setPrimitiveSize(4);
		Expression2 abs = new UnaryOperation(product);
		abs.setPrimitiveSize(4);
		Expression2 result = abs.simplify();
		assertEquals("SMULT(ABS(eax), 4)", result.toString());
		assertSame(ValueType.Int4, result.size);
	}

	/** A signed eax / -1 is -eax; eax / 5 stays a quotient. */
	@Test
	public void onlyASignedQuotientByMinusOneIsANegation() {
		Expression2 byMinusOne = new RemainderNode(register("eax", 4), constant(-1, 4));
		byMinusOne.setPrimitiveSize(4);
		assertEquals("NEG(eax)", byMinusOne.simplify().toString());
		Expression2 byFive = new MulExpr(register("eax", 4), constant(5, 4));
		byFive.setPrimitiveSize(4);
		assertEquals("UDIV(eax, 5)", byFive.simplify().toString());
	}

	@Test
	public void ssaVersionsKeepTheirBaseAndSize() {
		Register eax = register("eax", 4);
		Register second = new Register(eax, 2);
		assertEquals("eax_2", second.getName());
		assertEquals("eax", second.getBaseName());
		assertTrue(eax.isBaseForm());
		assertFalse(second.isBaseForm());
		assertSame(ValueType.Int4, second.size);
		assertEquals(second, new Register(eax, 2));
		assertFalse(second.equals(eax));
	}

	@Test
	public void onlyZeroOrOneConstantsAndBooleanNodesAreBooleans() {
		constant(1, 1).checkBool("test");
		new Register("cf").checkBool("test");
		try {
			new LabelValue("local").checkBool("test");
			fail("a label passed as a boolean");
		} catch (RuntimeException expected) {
			// is not a boolean
		}
		try {
			constant(2, 1).checkBool("test");
			fail("the constant 2 passed as a boolean");
		} catch (AssertionError expected) {
			// a boolean constant must be a single bit or zero
		}
	}

	@Test
	public void sizesFollowTheOperandExtensions() {
		assertSame(ValueType.Bit, ValueType.ofBitSize(1));
		assertSame(ValueType.Int4, ValueType.ofBitSize(32));
		assertEquals('l', ValueType.ofIntSize(4).getCode());
		assertSame(ValueType.Float8, ValueType.ofFloatSize(8));
		try {
			ValueType.ofBitSize(12);
			fail("12 bits taken as a size");
		} catch (IllegalArgumentException expected) {
			// no integer of 12 bits
		}
	}
}
