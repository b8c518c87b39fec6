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

	@Test
	public void valuesFromTwoBranchesMeetInAPhi() {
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
		Decompiler d = new Decompiler(symbol, null, null, program, null, null, new NameGenerator(), null, null, keep, null, null);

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
}
