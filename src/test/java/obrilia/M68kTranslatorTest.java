package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class M68kTranslatorTest {

	private static AsmLine classified(String text) {
		BuiltinRegistry builtins = new BuiltinRegistry(new SignatureParser(OperandSizes.STANDARD_SIZES));
		M68kTranslator translator = new M68kTranslator(null, new SectionTable(new ArrayList<>()), builtins);
		AsmLine line = AsmLineParser.parse(text);
		translator.processTask(line);
		return line;
	}

	@Test
	public void linesAreClassifiedByTheirBaseCommand() {
		AsmLine branch = classified("00001000+2 bne.s $101a(loc)");
		assertTrue(branch.getKind().isConditionalJump());
		assertEquals(0x101aL, branch.getTargets().get(0).address);
		assertTrue(classified("00001000+4 jsr $-228(a6)").getKind().isCall());
		assertTrue(classified("00001000+2 rts").getKind().isReturn());
		assertTrue(classified("00001000+2 adda.l #$1,a0").getKind().isNormal());
	}

	/**
	 * divu divides the destination register by the low word of the source; a shift sets C and X
	 * from the last bit out only for a count that is not zero, and a zero count keeps X.
	 */
	@Test
	public void divisionAndShiftFlagsAreLiftedForTheirOperands() {
		BuiltinRegistry builtins = new BuiltinRegistry(new SignatureParser(OperandSizes.STANDARD_SIZES));
		M68kTranslator translator = new M68kTranslator(null, new SectionTable(new ArrayList<>()), builtins);
		List<AsmLine> lines = new ArrayList<>(Arrays.asList(AsmLineParser.parse("00001000+2 divu.w d1,d0"),
				AsmLineParser.parse("00001002+2 lsl.l d1,d0")));
		translator.processTasks(lines);
		List<Stmt> statements = new ArrayList<>();
		translator.emitCall(NoopMonitorFactory.INSTANCE, lines, statements, new ArrayList<>(), null, null);
		String lifted = statements.toString();
		assertTrue(lifted, lifted.contains("NARROW(UDIV(d0, UNSIGNED_EXTEND(d1w)))"));
		assertTrue(lifted, lifted.contains("ccr_xf = BOR(BAND(CMP(tmpsrc1, ==, 0), ccr_xf), BAND(BNOT(CMP(tmpsrc1, ==, 0)), "));
		assertTrue(lifted, lifted.contains("ccr_cf = BAND(BNOT(CMP(tmpsrc1, ==, 0)), "));
	}
}
