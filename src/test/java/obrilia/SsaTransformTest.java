package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeMap;

import org.junit.Test;

public class SsaTransformTest {

	private static Register reg(String name) {
		Register r = new Register(name);
		r.setPrimitiveSize(4);
		return r;
	}

	private static IntConstant constant(long value) {
		IntConstant c = new IntConstant(value);
		c.setPrimitiveSize(4);
		return c;
	}

	/** A decompiler of an empty function at 0x1000 whose signature stays as it is. */
	private static Decompiler decompiler() {
		Expression2.setDefaults(4, 8);
		CodeAddress address = AddressFactory.of(0x1000);
		Symbol symbol = Symbol.forAddress(address);
		ProgramData program = new ProgramData(null, new SymbolTable(), null);
		program.addEntry(address, new LocatedItem(null, new FunctionType(FunctionOrigin.FROM_INFO_FILE, symbol.getName(),
				new ParameterList(), new ParameterList(), false, 0, new TreeMap(), false, null, 0, false, false, false)));
		Transform keep = new Transform() {
			@Override
			public FunctionType transform(FunctionType type, int size) {
				return type;
			}

			@Override
			public void collectInto(FunctionType type, FunctionBuilder builder, Set<InitialValue> set) {
			}
		};
		return new Decompiler(symbol, null, null, program, null, null, new NameGenerator(), null, null, keep, null, null);
	}

	@Test
	public void valuesFromTwoBranchesMeetInAPhi() {
		Decompiler d = decompiler();

		// 0: c = initial c; r = 1; if (c) goto 1; goto 2    1: r = 2; goto 2    2: return r
		BasicBlock2 b0 = (BasicBlock2) d.newBlock();
		BasicBlock2 b1 = (BasicBlock2) d.newBlock();
		BasicBlock2 b2 = (BasicBlock2) d.newBlock();
		d.setEntryBlock(b0);
		Register c = new Register("c");
		c.setBitSize();
		b0.statements.add(new AssignStmt(StmtType.NORMAL, new InitialValue("c"), c));
		b0.statements.add(new AssignStmt(StmtType.NORMAL, constant(1), reg("r")));
		b0.jumps.add(new Branch(c, b1.id));
		b0.jumps.add(new Branch(null, b2.id));
		b1.statements.add(new AssignStmt(StmtType.NORMAL, constant(2), reg("r")));
		b1.jumps.add(new Branch(null, b2.id));
		b2.statements.add(new ReturnStmt(reg("r")));
		d.refresh();

		new SsaTransform().run(null, d);

		AssignStmt phi = (AssignStmt) b2.statements.get(0);
		assertTrue(phi.getSrc() instanceof Phi);
		assertEquals(2, ((Phi) phi.getSrc()).childCount());
		assertEquals(phi.getDest(), ((ReturnStmt) b2.statements.get(1)).getExpr());
	}

	private static <T extends Expression2> T sized(T e, int bytes) {
		e.setPrimitiveSize(bytes);
		return e;
	}

	/**
	 * x / 3 of 16-bit code is the sign bit of x plus x * 0x2aaaaaab / 2^31; with the factor 3 the
	 * same sum is no division, and MultToDivPass leaves it as it is.
	 */
	@Test
	public void aSumWhoseFactorIsNoReciprocalIsNoDivision() {
		Decompiler d = decompiler();
		BasicBlock2 b0 = (BasicBlock2) d.newBlock();
		d.setEntryBlock(b0);
		for (long factor : new long[] {0x2aaaaaabL, 3}) {
			Expression2 negative = new ComparisonSimplifier(CondCode.SIGNED_LESS, sized(new Register("x"), 2), sized(new IntConstant(BitVector.ofWidthLong(2, 0)), 2));
			negative.setBitSize();
			Expression2 product = sized(new DivNode(sized(new ResizeNode(sized(new Register("x"), 2)), 4), sized(new IntConstant(BitVector.ofWidthLong(4, factor)), 4)), 4);
			Expression2 high = sized(new MulExpr(product, sized(new IntConstant(BitVector.ofWidthLong(4, 0x80000000L)), 4)), 4);
			b0.statements.add(new AssignStmt(StmtType.NORMAL, sized(new SumOperation(sized(new BoolToBits(negative), 2), sized(new TypeConversionExpr(high), 2)), 2), sized(new Register("r" + factor), 2)));
		}
		b0.statements.add(new ReturnStmt(sized(new Register("r3"), 2)));
		d.refresh();

		new MultToDivPass().run(null, d);

		assertEquals("SDIV(x, 3)", ((AssignStmt) b0.statements.get(0)).getSrc().toString());
		assertTrue(((AssignStmt) b0.statements.get(1)).getSrc() instanceof SumOperation);
	}
}
