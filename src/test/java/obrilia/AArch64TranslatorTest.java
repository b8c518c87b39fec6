package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Translating AArch64 lines into statements: a write to a W register is mirrored into its X
 * register, so both views hold the new value.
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
}
