package obrilia;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * The ARM rewrite rules that turn conditional selects and bit tests into plain branches before the
 * lines are translated.
 */
public class ArmRewriteRulesTest {

	@Test
	public void csincTakesRnWhenTheConditionHolds() {
		AsmLine line = new AsmLine(0x1000, 4, "csinc", "w0", "w1", "w2", "eq");
		PreparedLines lines = new CsincRewriter(null).rewrite(null, 0, line);
		assertEquals(Arrays.asList("b.eq L1", "add w0,w2,#0x1", "b L2", "L1: mov w0,w1", "L2: synnop csinc"),
				lines.newLines);
	}

	@Test
	public void tbzMasksABitAboveTheLowWord() {
		AsmLine line = new AsmLine(0x1000, 4, "tbz", "x3", "#40", "0x1010(loc)");
		PreparedLines lines = new TbzTbnzRewriter(null).rewrite(null, 0, line);
		assertEquals("tst x3,#0x10000000000", lines.newLines.get(1));
		assertEquals("b.ne L1", lines.newLines.get(2));
	}
}
