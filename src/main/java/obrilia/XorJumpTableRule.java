package obrilia;

import java.util.ArrayList;
import java.util.List;

//w.cmp smallReg,maxCase
//l.ja .default
//l.xor bigReg,bigReg
//w.mov smallReg2,smallReg
//l.jmp cs:[0x(loc)+bigReg*4]

//=>

//the first four lines unchanged, then
//w.jmp2 smallReg,0x(loc),0x(loc),...

public class XorJumpTableRule extends FpuHandlerBase
{
	private static final boolean debugFlagOne = false;

	final IntelMacroTable context;

	protected XorJumpTableRule(IntelMacroTable context)
	{
		// The 4 equals the number of lines read after the matched compare.
		super("^w\\.cmp$", 4);
		this.context = context;
	}

	@Override
	public PreparedLines apply(List lines, int index, AsmLine line)
	{
		final AsmLine lineCmp = (AsmLine)lines.get(index+0);
		final AsmLine lineJa = (AsmLine)lines.get(index+1);
		final AsmLine lineXor = (AsmLine)lines.get(index+2);
		final AsmLine lineMov = (AsmLine)lines.get(index+3);
		final AsmLine lineJmp = (AsmLine)lines.get(index+4);

		if (!lineCmp.mnemonic.startsWith("w.cmp")) return null;
		if (!"l.ja".equals(lineJa.mnemonic)) return null;
		if (!"l.xor".equals(lineXor.mnemonic)) return null;
		if (!"w.mov".equals(lineMov.mnemonic)) return null;
		if (!"l.jmp".equals(lineJmp.mnemonic)) return null;

		String tpSmallReg = lineCmp.operands[0];
		String tpReg = lineXor.operands[0];
		String tpSmallReg2 = lineMov.operands[0];

		assert lineCmp.operands[0].equals(tpSmallReg);
		assert lineXor.operands[0].equals(tpReg);
		assert lineXor.operands[1].equals(tpReg);
		assert lineMov.operands[0].equals(tpSmallReg2);
		assert lineMov.operands[1].equals(tpSmallReg);
		assert lineJmp.operands[0].startsWith("cs:[0x");
		assert lineJmp.operands[0].endsWith("(loc)+"+tpReg+"*4]");
		// The cleared register must be the 32-bit form of the copy target, e.g. "ecx" for "cx", so
		// after the xor and mov it holds the zero-extended index.
		assert tpReg.equals("e"+tpSmallReg2);
		assert lineCmp.operands[1].startsWith("0x");

		// "0x7" gives 8 cases, so the table spans 32 bytes.
		int numCases = Integer.parseInt(lineCmp.operands[1].substring(2), 16)+1;

		// "cs:[0x4010(loc)+ecx*4]" leaves "4010".
		String addrStr = lineJmp.operands[0].replace("cs:[0x", "");
		addrStr = addrStr.replace("(loc)+"+tpReg+"*4]", "");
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
		return new PreparedLines(4, lineCmp, lineJa, lineXor, lineMov,
			"w.jmp2 "+tpSmallReg+","+StringUtil2.join(casePointers, ","));
	}
}
