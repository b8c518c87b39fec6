/*
 * Matches a six-line switch in which a bounded index is copied, shifted left by 2 into a byte
 * offset, used to load a target from a data-segment table and then jumped to. It replaces the
 * final jmp with a jmp2 listing every case target. Each line is matched by a regex on its full
 * text. Register names are cross-checked so that the index, the offset and the loaded target form
 * one chain. Any mismatch returns null, and the table range is recorded as data in the shared
 * context.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//	l.cmp smallReg,0xN
//	ja .default
//	mov bigReg,smallReg
//	shl bigReg,0x2
//	mov target,ds:[bigReg+0x(loc)]
//	jmp target

//=>

//	the first five lines unchanged, then
//	l.jmp2 smallReg,0x(loc),0x(loc),...

public class RegexJumpTableRule extends FpuHandlerBase
{
	private static final boolean debugFlagOne = false;
	private static final boolean debugFlagTwo = false;

	final IntelMacroTable context;

	protected RegexJumpTableRule(IntelMacroTable context)
	{
		// The 5 equals the number of lines read after the matched compare.
		super("^l\\.cmp$", 5);
		this.context = context;
	}

	@Override
	public PreparedLines apply(List lines, int index, AsmLine line)
	{
		final AsmLine lineFirst = (AsmLine)lines.get(index+0);
		final AsmLine lineCheckBounds = (AsmLine)lines.get(index+1);
		final AsmLine lineDuplicate = (AsmLine)lines.get(index+2);
		final AsmLine lineShl = (AsmLine)lines.get(index+3);
		final AsmLine lineMov = (AsmLine)lines.get(index+4);
		final AsmLine lineLast = (AsmLine)lines.get(index+5);

		// The bound group takes exactly one hex digit, so only tables of 1 to 16 cases are
		// recognized, e.g. "l.cmp eax,0xf" gives 16.
		Matcher matchFirst = Pattern.compile("^l\\.cmp (.*?),0x([0-9a-fA-F])$").matcher(lineFirst.getText());
		Matcher matchCheckBounds = Pattern.compile("^ja .*$").matcher(lineCheckBounds.getText());
		Matcher matchDuplicate = Pattern.compile("^mov (.*?),(.*?)$").matcher(lineDuplicate.getText());
		Matcher matchShl = Pattern.compile("^shl (.*?),0x2$").matcher(lineShl.getText());
		Matcher matchMov = Pattern.compile("^mov (.*?),ds:\\[(.*?)\\+0x([0-9a-fA-F]+)\\]$").matcher(lineMov.getText());
		Matcher matchLast = Pattern.compile("^jmp (.*?)$").matcher(lineLast.getText());

		if (!matchFirst.matches()) return null;
		if (!matchCheckBounds.matches()) return null;
		if (!matchDuplicate.matches()) return null;
		if (!matchShl.matches()) return null;
		if (!matchMov.matches()) return null;
		if (!matchLast.matches()) return null;

		String smallReg = matchFirst.group(1);
		// The chain: the copy's source is the compared register, the copy is what gets shifted and
		// used as the base, and the loaded register is the jump target.
		if (!smallReg.equals(matchDuplicate.group(2))) return null;
		String bigReg = matchDuplicate.group(1);
		if (!bigReg.equals(matchShl.group(1))) return null;
		if (!bigReg.equals(matchMov.group(2))) return null;
		String smallReg2 = matchMov.group(1);
		if (!smallReg2.equals(matchLast.group(1))) return null;

		int numCases = Integer.parseInt(matchFirst.group(2), 16)+1;

		// The table address is the displacement, e.g. "mov edx,ds:[ecx+0x4010]" gives 0x4010.
		int addr = Integer.parseInt(matchMov.group(3), 16);
		CodeAddress tablePos = AddressFactory.of(addr);
		CodeAddress tableEnd = AddressFactory.of(tablePos.address+4L*numCases);
		context.addDataRange(tablePos, tableEnd, "jump table "+numCases+" 4-byte entries");

		List<String> casePointers = new ArrayList<>();
		for (int i = 0; i < numCases; i++)
		{
			CodeAddress targetPos = AddressFactory.of(context.memory.readDword(tablePos.address+4L*i));
			casePointers.add("0x"+targetPos.addressHex()+"(loc)");
		}
		return new PreparedLines(5, lineFirst,
			lineCheckBounds,
			lineDuplicate,
			lineShl,
			lineMov,
			"l.jmp2 "+smallReg+","+StringUtil2.join(casePointers, ","));
	}
}
