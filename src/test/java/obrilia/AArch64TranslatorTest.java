package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Translating AArch64 lines into statements: a write to one view of a register is carried into
 * its other views, so all of them hold the new value.
 */
public class AArch64TranslatorTest {

	private List<Stmt> translate(AsmLine... lines) {
		ProgramData program = new ProgramData(null, new SymbolTable(), null);
		AArch64Translator translator = new AArch64Translator(program, new SectionTable(new ArrayList<>()),
				new BuiltinRegistry(new SignatureParser(OperandSizes.SIZES_64BIT)));
		List<Stmt> statements = new ArrayList<>();
		translator.emitCall(null, Arrays.asList(lines), statements, new ArrayList<>(), null, program);
		return statements;
	}

	@Test
	public void aWordWriteIsWidenedIntoTheXRegister() {
		List<Stmt> statements = translate(new AsmLine(0x1000, 4, "add", "w0", "w1", "#0x1"));
		assertEquals(2, statements.size());
		assertEquals("w0", ((AssignStmt) statements.get(0)).getDest().getName());
		AssignStmt widened = (AssignStmt) statements.get(1);
		assertEquals("x0", widened.getDest().getName());
		assertTrue(widened.getSrc() instanceof ResizeExpr);
	}

	@Test
	public void aLaneWriteRebuildsTheWiderViewHighHalfFirst() {
		List<Stmt> statements = translate(new AsmLine(0x1000, 4, "mov", "v0.s[1]", "w2"));
		ObriLiaCall combine = null;
		for (Stmt stmt : statements) {
			AssignStmt assign = (AssignStmt) stmt;
			if (assign.getDest().getName().equals("d0")) {
				combine = (ObriLiaCall) assign.getSrc();
			}
		}
		// aarch64_combineHighLowInto8(high, low): the lane just written is the high half of d0.
		assertEquals("v0_s1", ((Register) combine.getChild(1)).getName());
		assertEquals("s0", ((Register) combine.getChild(2)).getName());
	}
}
