package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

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
}
