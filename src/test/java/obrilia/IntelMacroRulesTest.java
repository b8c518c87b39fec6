package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class IntelMacroRulesTest {

	private static IntelMacroTable table() {
		BuiltinRegistry builtins = new BuiltinRegistry(new SignatureParser(OperandSizes.STANDARD_SIZES));
		X86Lifter lifter = new X86Lifter(null, new SectionTable(new ArrayList<>()), builtins, OperandSize.Long,
				OperandSize.Long, Platform.LINUX_32);
		return (IntelMacroTable) lifter.createState(null);
	}

	@Test
	public void followingMovsdBecomeOneCopyOfTheirTotalSize() {
		List<AsmLine> lines = new ArrayList<>(Arrays.asList(
				AsmLineParser.parse("00401000+1 /addr32 movsd"),
				AsmLineParser.parse("00401001+1 /addr32 movsd"),
				AsmLineParser.parse("00401002+1 /addr32 movsd"),
				AsmLineParser.parse("00401003+2 l.mov eax,ebx")));
		PreparedLines out = new StringMovsRewriter(table()).prepare(lines, 0, lines.get(0));
		assertEquals(2, out.extraLines);
		assertEquals("mov evp,0xc", out.newLines.get(0));
		assertTrue(out.newLines.contains("~lea etp,ds:[esi]"));
		assertTrue(out.newLines.contains("macro _memcpy,src=etp,dest=eup,n=evp"));
	}

	@Test
	public void aDoubleShiftIntoMemoryTakesItsWidthFromTheMnemonic() {
		AsmLine line = AsmLineParser.parse("00401000+4 l.shld ds:[ebx],eax,cl");
		PreparedLines out = new ShiftTwoRegsRewriter(table()).prepare(Arrays.asList(line), 0, line);
		assertTrue(out.newLines.contains("~and tl,0x1f"));
		assertTrue(out.newLines.contains("macro lastBitShiftedOut=eflags_cf,newO=eflags_of,newHi=ds:[ebx],"
				+ "_shiftTwoRegsLeftL,hi=ds:[ebx],lo=eax,maskedCount=tl"));
	}
}
