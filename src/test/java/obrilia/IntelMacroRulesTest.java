package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class IntelMacroRulesTest {

	private static final X86Lifter lifter = new X86Lifter(null, new SectionTable(new ArrayList<>()),
			new BuiltinRegistry(new SignatureParser(OperandSizes.STANDARD_SIZES)), OperandSize.Long, OperandSize.Long,
			Platform.LINUX_32);

	private static final X86Lifter longModeLifter = new X86Lifter(null, new SectionTable(new ArrayList<>()),
			new BuiltinRegistry(new SignatureParser(OperandSizes.STANDARD_SIZES)), OperandSize.Quad, OperandSize.Quad,
			Platform.LINUX_64);

	private static IntelMacroTable table() {
		return (IntelMacroTable) lifter.createState(null);
	}

	/** The lines RepRewriter makes of a rep line of 32-bit (lifter) or 64-bit code. */
	private static List<String> repLines(X86Lifter mode, String text) {
		AsmLine line = AsmLineParser.parse("00401000+2 " + text);
		return new ArrayList<>(new RepRewriter((IntelMacroTable) mode.createState(null)).prepare(Arrays.asList(line), 0, line).newLines);
	}

	/** The statements of lines lifted one after the other, as text. */
	private static String lift(X86Lifter mode, List<String> texts) {
		List<AsmLine> lines = new ArrayList<>();
		for (String text : texts) {
			lines.add(AsmLineParser.parse("00401000+1 " + text));
		}
		List<Stmt> statements = new ArrayList<>();
		mode.emitCall(null, lines, statements, new ArrayList<>(), null, null);
		return statements.toString();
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
		assertTrue(out.newLines.contains("l.updateszp ds:[ebx]"));
	}

	/**
	 * A word shld into memory by a count of 16 or more leaves the word unknown: its undef line
	 * stores an unknown word at the address.
	 */
	@Test
	public void aWordDoubleShiftOutOfRangeLeavesTheMemoryUnknown() {
		AsmLine line = AsmLineParser.parse("00401000+4 w.shld ds:[ebx],ax,cl");
		List<String> undef = new ArrayList<>();
		for (Object text : new ShiftTwoRegsRewriter(table()).prepare(Arrays.asList(line), 0, line).newLines) {
			if (((String) text).contains("undef ds:")) {
				undef.add((String) text);
			}
		}
		String lifted = lift(lifter, undef);
		// ds and ebx print as Bk and b.
		assertEquals("[(void) STORE(ADD(SEGMENT2ADDR(Bk), b), UNDEF)]", lifted);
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

	/**
	 * The multiply and divide lines of MulRule and DivRule lift to the full product of the
	 * widened inputs, split into its halves, and to quotient and remainder of edx:eax.
	 */
	@Test
	public void multiplyAndDivideLinesLiftToTheirOperations() {
		AsmLine imul = AsmLineParser.parse("00401000+3 l.imul eax,ebx");
		AsmLine div = AsmLineParser.parse("00401003+2 l.div ecx");
		List<AsmLine> lines = new ArrayList<>();
		for (PreparedLines out : Arrays.asList(new MulRule(table()).prepare(Arrays.asList(imul), 0, imul),
				new DivRule(table()).prepare(Arrays.asList(div), 0, div))) {
			lines.add(AsmLineParser.parse("00401000+1 " + out.newLines.get(0)));
		}
		List<Stmt> statements = new ArrayList<>();
		lifter.emitCall(null, lines, statements, new ArrayList<>(), null, null);
		String lifted = statements.toString();
		// eax, ebx, ecx and edx print as a, b, c and d.
		assertTrue(lifted, lifted.contains("NARROW(USHR(SMULT(SIGNED_EXTEND(a), SIGNED_EXTEND(b)), 32))"));
		assertTrue(lifted, lifted.contains("NARROW(SMULT(SIGNED_EXTEND(a), SIGNED_EXTEND(b)))"));
		assertTrue(lifted, lifted.contains("NARROW(UDIV(OR(SHL(UNSIGNED_EXTEND(d), 0x20), UNSIGNED_EXTEND(a)), UNSIGNED_EXTEND(c)))"));
		assertTrue(lifted, lifted.contains("NARROW(UMOD(OR(SHL(UNSIGNED_EXTEND(d), 0x20), UNSIGNED_EXTEND(a)), UNSIGNED_EXTEND(c)))"));
		assertFalse(lifted, lifted.contains("Missing"));
	}

	/**
	 * The carry and overflow of a two-operand imul tell whether the high half of the product differs
	 * from the sign of its low half, so a negative product that fits leaves them clear.
	 */
	@Test
	public void imulFlagsCompareTheHighHalfWithTheSignOfTheLowHalf() {
		AsmLine imul = AsmLineParser.parse("00401000+3 l.imul eax,ebx");
		String lifted = lift(lifter, new MulRule(table()).prepare(Arrays.asList(imul), 0, imul).newLines);
		// etp and eup print as i and j.
		assertTrue(lifted, lifted.contains("j = SSHR(j, 31)") && lifted.contains("cmp_z = CMP(i, ==, j)"));
	}

	/** A loop of 64-bit code (q.loop, address size 64) counts down rcx. */
	@Test
	public void aLoopOf64BitCodeCountsDownRcx() {
		AsmLine loop = AsmLineParser.parse("00401000+2 q.loop 0x401000(loc)");
		assertEquals("dec rcx", new LoopRule().prepare(Arrays.asList(loop), 0, loop).newLines.get(1));
	}

	/** 64-bit code passes each stack argument in an 8-byte slot, an int as well. */
	@Test
	public void stackArgumentsOf64BitCodeTakeEightByteSlots() {
		X86Lifter lifter64 = new X86Lifter(null, new SectionTable(new ArrayList<>()),
				new BuiltinRegistry(new SignatureParser(OperandSizes.STANDARD_SIZES)), OperandSize.Quad, OperandSize.Quad,
				Platform.LINUX_64);
		assertEquals(1, lifter64.allocateArg(0, ValueType.Int4).size);
		String second = lifter64.allocateArg(1, ValueType.Int8).value.toString();
		assertTrue(second, second.endsWith(", 8))"));
	}

	/**
	 * FpuArithRule makes fsubrp the reversed subtraction and a pop: st1 takes st0 - st1, then the
	 * pop moves st1 to st0, st2 to st1 and so on, so st0 holds the result.
	 */
	@Test
	public void reversedFloatSubtractionWithPopLeavesItsResultInSt0() {
		AsmLine fsubrp = AsmLineParser.parse("00401000+2 fsubrp st1,st0");
		List<AsmLine> lines = new ArrayList<>();
		for (Object text : new SubHandler(table()).prepare(Arrays.asList(fsubrp), 0, fsubrp).newLines) {
			lines.add(AsmLineParser.parse("00401000+1 " + text));
		}
		List<Stmt> statements = new ArrayList<>();
		lifter.emitCall(null, lines, statements, new ArrayList<>(), null, null);
		String lifted = statements.toString();
		// st0, st1 and st2 print as Dd, De and Df.
		assertTrue(lifted, lifted.contains("De = FSUB(Dd, De), Dd = De, De = Df, "));
	}

	/**
	 * The condition bits c0, c2 and c3 that fnstsw reads have start values, for a function whose
	 * first x87 line it is.
	 */
	@Test
	public void theConditionBitsThatFnstswReadsHaveStartValues() {
		AsmLine fnstsw = AsmLineParser.parse("00401000+2 w.fnstsw ax");
		String macro = (String) new FnstswHandler().prepare(Arrays.asList(fnstsw), 0, fnstsw).newLines.get(0);
		String starts = lifter.collectOutput().toString();
		for (String bit : new String[] { "c0", "c2", "c3" }) {
			assertTrue(macro, macro.contains(bit + "=fpu_sw_" + bit));
			assertTrue(starts, starts.contains("initial_fpu_sw_" + bit));
		}
	}

	/** rep movsq counts eight bytes an element: the element count doubled three times. */
	@Test
	public void eightByteElementsAreCountedByThreeDoublings() {
		assertEquals(3, Collections.frequency(repLines(longModeLifter, "/rep /addr64 movsq"), "~add evp,evp"));
	}

	/**
	 * In 64-bit code the copy of rep movsd takes the low 32 bits of ds:[rsi] and es:[rdi] into
	 * etp and eup, which its memcpy line passes.
	 */
	@Test
	public void aCopyOf64BitCodeLiftsToMemcpyOfTheLowAddressBits() {
		List<String> texts = new ArrayList<>();
		for (String text : repLines(longModeLifter, "/rep /addr64 movsd")) {
			if (text.startsWith("~lea") || text.startsWith("macro")) {
				texts.add(text);
			}
		}
		String lifted = lift(longModeLifter, texts);
		assertTrue(lifted, lifted.contains("NARROW(ADD(") && lifted.contains("F_CALL(_obrilia_memcpy, "));
		assertFalse(lifted, lifted.contains("Missing"));
	}

	/**
	 * sahf and popfd pass ah and etp to their macros through temporaries, one for each size, so
	 * that in a function holding both each temporary has one size.
	 */
	@Test
	public void macroArgumentTemporariesOfDifferentSizesHaveDifferentNames() {
		AsmLine sahf = AsmLineParser.parse("00401000+1 sahf");
		AsmLine popf = AsmLineParser.parse("00401001+1 popfd");
		List<String> macros = new ArrayList<>();
		macros.add((String) new SahfRewriter().prepare(Arrays.asList(sahf), 0, sahf).newLines.get(1));
		macros.add((String) new PopfRewriter().prepare(Arrays.asList(popf), 0, popf).newLines.get(1));
		String lifted = lift(lifter, macros);
		assertTrue(lifted, lifted.contains("macro_para_a_1 = ") && lifted.contains("macro_para_a_4 = "));
	}

	/**
	 * The flag lines of the rules: setflag (cld, cmc) writes its flag, updateszp sign and zero of
	 * its register, undef (mul, shifts) makes a flag unknown; trashflags (rep cmps has it before
	 * its jds) leaves the direction flag alone.
	 */
	@Test
	public void flagLinesOfTheRulesWriteTheirFlags() {
		String lifted = lift(lifter, Arrays.asList("setflag d,0", "setflag c,!c", "updateszp eax", "undef eflags_af", "trashflags"));
		assertTrue(lifted, lifted.contains("eflags_df = 0, ") && lifted.contains("eflags_cf = BNOT(eflags_cf), "));
		assertTrue(lifted, lifted.contains("eflags_af = UNDEF, "));
		// eax prints as a.
		assertTrue(lifted, lifted.contains("eflags_zf = CMP(a, ==, 0), eflags_sf = CMP(a, s<, 0), "));
		assertEquals(lifted, lifted.indexOf("eflags_df ="), lifted.lastIndexOf("eflags_df ="));
		assertFalse(lifted, lifted.contains("Missing"));
	}

	/**
	 * The string rules move the index registers that their instruction moves, up with the direction
	 * flag clear and down with it set (after jds): scas and repne scas edi, repe cmps esi and edi,
	 * rep stos and rep ins edi alone, rep outs esi alone.
	 */
	@Test
	public void stringRulesMoveTheirIndexRegistersUpForwardAndDownBackward() {
		AsmLine scasb = AsmLineParser.parse("00401000+1 /addr32 scasb");
		List<String> single = new ArrayList<>(new StringScasRewriter(table()).prepare(Arrays.asList(scasb), 0, scasb).newLines);
		assertEquals("cmp al,es:[edi]", single.get(0));
		assertFalse(single.toString(), single.toString().contains("esi"));
		List<String> scas = repLines(lifter, "/repne /addr32 scasb");
		assertEquals("~add edi,eup", scas.get(scas.indexOf("jds L4") + 1));
		assertEquals("~sub edi,eup", scas.get(scas.indexOf("L4: synnop mem search") + 1));
		List<String> cmps = repLines(lifter, "/repe /addr32 cmpsb");
		int backward = cmps.indexOf("L3: synnop mem cmp");
		assertEquals(Arrays.asList("~sub esi,eup", "~sub edi,eup"), cmps.subList(backward + 1, backward + 3));
		List<String> stosAndIns = repLines(lifter, "/rep /addr32 stosd");
		stosAndIns.addAll(repLines(lifter, "/rep /addr32 insb"));
		assertFalse(stosAndIns.toString(), stosAndIns.toString().contains("esi"));
		List<String> outs = repLines(lifter, "/rep /addr32 outsb");
		assertFalse(outs.toString(), outs.toString().contains("edi"));
	}

	/**
	 * aad leaves al + base * ah in al and clears ah; bound reads the upper limit one operand size
	 * above the lower one.
	 */
	@Test
	public void aadClearsAhAndBoundReadsItsUpperLimitAfterTheLowerOne() {
		AsmLine aad = AsmLineParser.parse("00401000+2 aad 0xa");
		assertTrue(new AsciiAdjustHandler().prepare(Arrays.asList(aad), 0, aad).newLines.contains("~xor ah,ah"));
		AsmLine word = AsmLineParser.parse("00401000+2 bound ax,ds:[bx]");
		assertTrue(new BoundRule(table()).prepare(Arrays.asList(word), 0, word).newLines.contains("mov vp,ds:[tp+0x2]"));
		AsmLine dword = AsmLineParser.parse("00401000+2 bound eax,ds:[ebx]");
		assertTrue(new BoundRule(table()).prepare(Arrays.asList(dword), 0, dword).newLines.contains("mov evp,ds:[etp+0x4]"));
	}

	/** cmps compares ds:[esi] with es:[edi]: the flags are those of the first less the second. */
	@Test
	public void aSingleCmpsComparesTheSourceWithTheDestination() {
		AsmLine cmpsb = AsmLineParser.parse("00401000+1 /addr32 cmpsb");
		assertEquals("b.cmp ds:[esi],es:[edi]", new StringCmpsRewriter(table()).prepare(Arrays.asList(cmpsb), 0, cmpsb).newLines.get(0));
	}

	/**
	 * Backward, rep movsw copies the element at esi and the ones below it: memcpy starts one
	 * element above esi less the byte count.
	 */
	@Test
	public void aBackwardCopyStartsAtItsLowestElement() {
		List<String> lines = repLines(lifter, "/rep /addr32 movsw");
		int start = lines.indexOf("~sub eup,evp");
		assertEquals(Arrays.asList("~add etp,0x2", "~add eup,0x2", "macro _memcpy,src=etp,dest=eup,n=evp"),
				lines.subList(start + 1, start + 4));
	}

	/** The single string lines of 8-byte elements are rewritten as the shorter ones. */
	@Test
	public void eightByteSingleStringLinesAreRewritten() {
		IntelMacroTable table = (IntelMacroTable) longModeLifter.createState(null);
		List<AsmLine> lines = new ArrayList<>(Arrays.asList(AsmLineParser.parse("00401000+2 /addr64 stosq"),
				AsmLineParser.parse("00401002+2 /addr64 cmpsq"), AsmLineParser.parse("00401004+2 /addr64 movsq")));
		for (LinePreparer rule : Arrays.asList(new StringLodsRewriter(table), new StringCmpsRewriter(table), new StringMovsRewriter(table))) {
			rule.apply(lines, longModeLifter, NoopMonitorFactory.INSTANCE);
		}
		String rewritten = lines.toString();
		assertTrue(rewritten, rewritten.contains("mov es:[rdi],rax") && rewritten.contains("q.cmp ds:[rsi],es:[rdi]")
				&& rewritten.contains("mov evp,0x8"));
	}

	/**
	 * bts of a word and btr of a long in memory (BitTestHandler) store their macro results back at
	 * the address they read, each through a result temporary of its own size.
	 */
	@Test
	public void macroResultsToMemoryAreStoredBackThroughTemporariesOfTheirSize() {
		List<String> macros = new ArrayList<>();
		for (String text : new String[] { "w.bts ds:[ebx],0x3", "l.btr ds:[ebx+0x4],0x7" }) {
			AsmLine line = AsmLineParser.parse("00401000+4 " + text);
			macros.add((String) new BitTestHandler(table()).prepare(Arrays.asList(line), 0, line).newLines.get(1));
		}
		String lifted = lift(lifter, macros);
		// ds and ebx print as Bk and b.
		assertTrue(lifted, lifted.contains("macro_para_a_2 = LOAD(ADD(SEGMENT2ADDR(Bk), b)), "
				+ "macro_result_a_2 = F_CALL(_obrilia_setBitW, macro_para_a_2, 3), (void) STORE(ADD(SEGMENT2ADDR(Bk), b), macro_result_a_2)"));
		assertTrue(lifted, lifted.contains("macro_result_a_4 = F_CALL(_obrilia_clearBitL, macro_para_a_4, 7), "
				+ "(void) STORE(ADD(SEGMENT2ADDR(Bk), b, 4), macro_result_a_4)"));
	}
}
