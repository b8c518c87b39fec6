package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class M68kOptimizerTest {

	private static M68kTranslator translator() {
		BuiltinRegistry builtins = new BuiltinRegistry(new SignatureParser(OperandSizes.STANDARD_SIZES));
		return new M68kTranslator(null, new SectionTable(new ArrayList<>()), builtins);
	}

	private static List<AsmLine> lines(M68kTranslator translator, String... texts) {
		List<AsmLine> lines = new ArrayList<>();
		for (String text : texts) {
			lines.add(AsmLineParser.parse(text));
		}
		translator.processTasks(lines);
		return lines;
	}

	@Test
	public void movemToThePredecrementedStackPushesTheListFromItsEnd() {
		M68kTranslator translator = translator();
		M68kOptimizer optimizer = (M68kOptimizer) translator.createState(null);
		List<AsmLine> lines = lines(translator, "00001000+4 movem.l d0-d1/a6,-(a7)");
		PreparedLines out = new MovemPattern(optimizer).prepare(lines, 0, lines.get(0));
		assertEquals(Arrays.asList("~push.l a6", "~push.l d1", "~push.l d0"), out.newLines);
	}

	@Test
	public void movemToAPredecrementedAddressRegisterDecrementsBeforeEachStore() {
		M68kTranslator translator = translator();
		M68kOptimizer optimizer = (M68kOptimizer) translator.createState(null);
		List<AsmLine> lines = lines(translator, "00001000+4 movem.l d0-d1,-(a0)");
		PreparedLines out = new MovemPattern(optimizer).prepare(lines, 0, lines.get(0));
		assertEquals(Arrays.asList("~sub.l #$4,a0", "~move.l d1,(a0)", "~sub.l #$4,a0", "~move.l d0,(a0)"), out.newLines);
	}

	@Test
	public void movemFromAFrameSlotReadsOneLongAfterTheOther() {
		M68kTranslator translator = translator();
		M68kOptimizer optimizer = (M68kOptimizer) translator.createState(null);
		List<AsmLine> lines = lines(translator, "00001000+6 movem.l $8(a6),d2/d3");
		PreparedLines out = new MovemPattern(optimizer).prepare(lines, 0, lines.get(0));
		assertEquals(Arrays.asList("~move.l $8(a6),d2", "~move.l $c(a6),d3"), out.newLines);
	}

	@Test
	public void aMoveLoopClosedByDbfBecomesACopyOfTheScaledCount() {
		M68kTranslator translator = translator();
		M68kOptimizer optimizer = (M68kOptimizer) translator.createState(null);
		List<AsmLine> lines = lines(translator,
				"00001000+2 move.w (a0)+,(a1)+",
				"00001002+4 dbf d0,$1000(loc)");
		PreparedLines out = new MoveDbfPattern(optimizer).prepare(lines, 0, lines.get(0));
		assertEquals(1, out.extraLines);
		assertEquals(Arrays.asList("move.l d0,t0", "and.l #$ffff,t0", "add.l #1,t0", "add.l t0,t0",
				"macro _memcpy,src=a0,dest=a1,n=t0", "add.l t0,a0", "add.l t0,a1", "or.l #$ffff,d0", "undefFlags"),
				out.newLines);
		// A dbf that loops back to another line is left alone.
		lines = lines(translator,
				"00001000+2 move.w (a0)+,(a1)+",
				"00001002+4 dbf d0,$ff0(loc)");
		assertNull(new MoveDbfPattern(optimizer).prepare(lines, 0, lines.get(0)));
	}
}
