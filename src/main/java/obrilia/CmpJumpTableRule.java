/*
 * Matches an unsigned bounds check followed by a scaled indexed jump through a data-segment table,
 * marks the table as data in the shared context, and replaces the jump with one jmp2 line naming
 * each case target read from memory. Every pattern check here returns null on mismatch rather than
 * asserting, so code that does not fit passes through unchanged.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

//	cmp reg,maxCase
//	ja .default
//	l.jmp ds:[reg*4+0x(loc)]

//=>

//	the first two lines unchanged, then
//	l.jmp2 reg,0x(loc),0x(loc),...

public class CmpJumpTableRule extends FpuHandlerBase
{
	private static final boolean debugFlagOne = false;
	private static final boolean debugFlagTwo = false;

	final IntelMacroTable context;

	protected CmpJumpTableRule(IntelMacroTable context)
	{
		super("^cmp$", 2);
		this.context = context;
	}

	@Override
	public PreparedLines apply(List lines, int index, AsmLine line)
	{
		final AsmLine lineCmp = (AsmLine)lines.get(index+0);
		final AsmLine lineJa = (AsmLine)lines.get(index+1);
		final AsmLine lineJmp = (AsmLine)lines.get(index+2);

		if (!lineCmp.mnemonic.startsWith("cmp")) return null;
		if (!"ja".equals(lineJa.mnemonic)) return null;
		if (!"l.jmp".equals(lineJmp.mnemonic)) return null;

		String smallReg = lineCmp.operands[0];

		if (!lineCmp.operands[1].startsWith("0x")) return null;
		// The jump must index the table with the same register the compare bounded, e.g.
		// "ds:[eax*4+0x4010]" after "cmp eax,0x7".
		if (!lineJmp.operands[0].matches("^ds:\\["+smallReg+"\\*4\\+0x[0-9a-fA-F]+\\]$")) return null;

		// Upper bound plus one: "0x7" gives 8 table entries.
		int numCases = Integer.parseInt(lineCmp.operands[1].substring(2), 16)+1;

		// Removing the prefix and the closing bracket leaves only the hex address, "4010" in the
		// example above.
		String addrStr = lineJmp.operands[0].replace("ds:["+smallReg+"*4+0x", "");
		addrStr = addrStr.replace("]", "");
		int addr = Integer.parseInt(addrStr, 16);
		CodeAddress tablePos = AddressFactory.of(addr);
		CodeAddress tableEnd = AddressFactory.of(tablePos.address+4L*numCases);
		context.addDataRange(tablePos, tableEnd, "jump table "+numCases+" 4-byte entries");

		List<String> casePointers = new ArrayList<>();
		for (int i = 0; i < numCases; i++)
		{
			CodeAddress targetPos = AddressFactory.of(context.memory.readDword(tablePos.address+4L*i));
			casePointers.add("0x"+targetPos.addressHex()+"(loc)");
		}
		return new PreparedLines(2, lineCmp, lineJa,
			"l.jmp2 "+smallReg+","+StringUtil2.join(casePointers, ","));
	}
}
