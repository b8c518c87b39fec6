package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class IntelMacroRulesTest {

	private static final X86Lifter lifter = new X86Lifter(null, new SectionTable(new ArrayList<>()),
			new BuiltinRegistry(new SignatureParser(OperandSizes.STANDARD_SIZES)), OperandSize.Long, OperandSize.Long,
			Platform.LINUX_32);

	private static IntelMacroTable table() {
		return (IntelMacroTable) lifter.createState(null);
	}

	@Test
	public void theInstructionRulesRewriteTheLinesTheyMatch() {
		List<AsmLine> lines = new ArrayList<>(Arrays.asList(
				AsmLineParser.parse("00401000+1 cdq"),
				AsmLineParser.parse("00401001+2 w.xlatb"),
				AsmLineParser.parse("00401003+2 l.mov eax,ebx")));
		for (LinePreparer rule : (List<LinePreparer>) table().extract(TransformKind.SYNTAX_SUGAR)) {
			rule.apply(lines, lifter, NoopMonitorFactory.INSTANCE);
		}
		assertEquals("macro result=edx,_ia32_repeatSignBitL,value=eax", lines.get(0).getText());
		assertEquals("~b.movzx tp,al", lines.get(1).getText());
		assertEquals("mov al,ds:[bx+tp]", lines.get(2).getText());
		assertEquals("l.mov eax,ebx", lines.get(3).getText());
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

	/**
	 * The macro lines that the rules write (DivRule hands its lines to addLines as one array) name
	 * builtins that the lifter registers, sized as the registers they pass, so each lifts to a call
	 * and none stays a MissingStmt.
	 */
	@Test
	public void macroLinesOfTheRulesLiftToCallsOfTheirBuiltins() {
		AsmLine div = AsmLineParser.parse("00401000+2 w.div cx");
		AsmLine scas = AsmLineParser.parse("00401002+2 /repne /addr32 scasb");
		List<String> rewritten = new ArrayList<>(new DivRule(table()).prepare(Arrays.asList(div), 0, div).newLines);
		rewritten.addAll(new RepRewriter(table()).prepare(Arrays.asList(scas), 0, scas).newLines);
		List<AsmLine> macros = new ArrayList<>();
		for (String text : rewritten) {
			if (text.startsWith("macro ")) {
				macros.add(AsmLineParser.parse("00401000+1 " + text));
			}
		}
		List<Stmt> statements = new ArrayList<>();
		lifter.emitCall(null, macros, statements, new ArrayList<>(), null, null);
		String lifted = statements.toString();
		assertTrue(lifted, lifted.contains("_obrilia_setHighWordL") && lifted.contains("_obrilia_indexOfB"));
		assertFalse(lifted, lifted.contains("Missing"));
	}
}
