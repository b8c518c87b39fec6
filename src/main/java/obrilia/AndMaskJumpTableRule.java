/*
 * Recognizes a four-line switch dispatch (bounded compare, jump-above, mask, indirect jump through
 * a table of 4-byte code addresses) and rewrites the final jump as one jmp2 line that lists every
 * case target. The case count comes from the compare's upper bound and the table address from the
 * jump operand. Each target is read from program memory held by the shared context, which is also
 * told that the table bytes are data. A mismatched mnemonic returns null; operand consistency is
 * only asserted.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

//	[wlq].cmp smallReg,maxCase
//	l.ja .default
//	l.and bigReg,mask
//	l.jmp cs:[0x(loc)+bigReg*4]

//=>

//	the first three lines unchanged, then
//	[wb].jmp2 smallReg,0x(loc),0x(loc),...

public class AndMaskJumpTableRule extends FpuHandlerBase
{
	private static final boolean debugFlagOne = false;
	private static final boolean debugFlagTwo = false;

	final IntelMacroTable context;

	protected AndMaskJumpTableRule(IntelMacroTable context)
	{
		// The 3 equals the number of lines read after the matched compare (index+1 to index+3).
		super("^[wlq]\\.cmp$", 3);
		this.context = context;
	}

	@Override
	public PreparedLines apply(List lines, int index, AsmLine line)
	{
		final AsmLine lineCmp = (AsmLine)lines.get(index+0);
		final AsmLine lineJa = (AsmLine)lines.get(index+1);
		final AsmLine lineAnd = (AsmLine)lines.get(index+2);
		final AsmLine lineJmp = (AsmLine)lines.get(index+3);

		// substring(1) skips the size letter, so w.cmp, l.cmp and q.cmp all pass.
		if (!lineCmp.mnemonic.substring(1).startsWith(".cmp")) return null;
		if (!"l.ja".equals(lineJa.mnemonic)) return null;
		if (!"l.and".equals(lineAnd.mnemonic)) return null;
		if (!"l.jmp".equals(lineJmp.mnemonic)) return null;

		String smallReg = lineCmp.operands[0];
		String bigReg = lineAnd.operands[0];

		assert lineCmp.operands[0].equals(smallReg);
		assert lineAnd.operands[0].equals(bigReg);
		assert lineJmp.operands[0].startsWith("cs:[0x");
		assert lineJmp.operands[0].endsWith("(loc)+"+bigReg+"*4]");

		String bigMask = null;
		String smallAsmLetter = null;
		// Pairs the registers by name: "ax" with "eax" gives mask 0xffff and word jumps, while
		// "al" becomes "ax" and then pairs with "eax" for mask 0xff and byte jumps; any other
		// pairing throws.
		if (bigReg.equals("e"+smallReg))
		{
			bigMask = "0xffff";
			smallAsmLetter = "w";
		}
		else if (bigReg.equals("e"+smallReg.replace('l', 'x')))
		{
			bigMask = "0xff";
			smallAsmLetter = "b";
		}
		else
		{
			throw new RuntimeException();
		}
		assert lineAnd.operands[1].equals(bigMask);

		assert lineCmp.operands[1].startsWith("0x");

		// The bound is the highest valid index, so "0x7" yields 8 cases.
		int numCases = Integer.parseInt(lineCmp.operands[1].substring(2), 16)+1;

		// Strips the text around the hex digits, e.g. "cs:[0x4010(loc)+eax*4]" leaves "4010".
		String addrStr = lineJmp.operands[0].replace("cs:[0x", "");
		addrStr = addrStr.replace("(loc)+"+bigReg+"*4]", "");
		int addr = Integer.parseInt(addrStr, 16);
		CodeAddress tablePos = AddressFactory.of(addr);
		// Each entry is 4 bytes, so 8 cases starting at 0x4010 mark 0x4010 up to 0x4030 as data.
		CodeAddress tableEnd = AddressFactory.of(tablePos.address+4L*numCases);
		context.addDataRange(tablePos, tableEnd, "jump table "+numCases+" 4-byte entries");

		List<String> casePointers = new ArrayList<>();
		for (int i = 0; i < numCases; i++)
		{
			CodeAddress targetPos = AddressFactory.of(context.memory.readDword(tablePos.address+4L*i));
			casePointers.add("0x"+targetPos.addressHex()+"(loc)");
		}
		return new PreparedLines(3, lineCmp, lineJa, lineAnd,
			smallAsmLetter+".jmp2 "+smallReg+","+StringUtil2.join(casePointers, ","));
	}
}
