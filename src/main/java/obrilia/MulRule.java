/*
 * Expands mul and imul by operand size into a widening multiply macro whose full product lands in
 * scratch registers, then copies it to the architectural destinations. Carry and overflow are set
 * when the high half carries significance, and sign, zero, auxiliary and parity are left
 * undefined. One-operand forms use the accumulator. Two- and three-operand forms must be signed
 * and keep only the low half.
 */
package obrilia;

import java.util.List;

public class MulRule extends FpuHandlerBase
{
	final IntelMacroTable context;

	protected MulRule(IntelMacroTable context)
	{
		super("^[bwlq]\\.(i)?mul$");
		this.context = context;
	}

	@Override
	public PreparedLines apply(List lines, int index, AsmLine line)
	{
		String signType = (line.mnemonic.contains("imul") ? "signed" : "unsigned");
		int size;
		if (line.mnemonic.startsWith("b."))
		{
			size = 1;
		}
		else if (line.mnemonic.startsWith("w."))
		{
			size = 2;
		}
		else if (line.mnemonic.startsWith("l."))
		{
			// An l.-prefixed single operand that is a byte register is treated as an 8-bit
			// multiply.
			if (line.operands.length == 1 && context.registers.isByteRegister(line.operands[0])) size = 1;
			else size = 4;
		}
		else if (line.mnemonic.startsWith("q."))
		{
			size = 8;
		}
		else
		{
			throw new RuntimeException("Bad line "+line);
		}

		//single operand forms: the accumulator is the implicit source and target
		if (line.operands.length == 1 && size == 1)
		{
			PreparedLines prepared = new PreparedLines(signType+"Mult112 al,"+line.operands[0]+",tp");
			// The 16-bit product in tp goes to ax; a signed product fits only if sign-extending al
			// reproduces it, an unsigned one only if ah is zero.
			if (signType.equals("signed"))
			{
				prepared.addLines
				(
					"mov ax,tp",
					"b.movsx tp,al",
					"cmp tp,ax"
				);
			}
			else
			{
				prepared.addLines
				(
					"mov ax,tp",
					"cmp ah,0x0"
				);
			}
			prepared.addLines
			(
				"setflag c,!z",
				"setflag o,!z",
				"undef eflags_sf",
				"undef eflags_zf",
				"undef eflags_af",
				"undef eflags_pf"
			);
			return prepared;
		}
		else if (line.operands.length == 1 && size == 2)
		{
			// The 32-bit product is in etp; its low word reaches ax through tp and its high word
			// is extracted into dx.
			return new PreparedLines(signType+"Mult224 ax,"+line.operands[0]+",etp",
				"mov ax,tp",
				"macro result=dx,_getHighWordL,base=etp",
				"cmp dx,0x0",
				"setflag c,!z",
				"setflag o,!z",
				"undef eflags_sf",
				"undef eflags_zf",
				"undef eflags_af",
				"undef eflags_pf"
			);
		}
		else if (line.operands.length == 1 && size == 4)
		{
			// The macro leaves the high half in etp and the low half in eup, which go to edx and
			// eax.
			return new PreparedLines(signType+"Mult448 eax,"+line.operands[0]+",etp,eup",
				"mov edx,etp",
				"mov eax,eup",
				"cmp edx,0x0",
				"setflag c,!z",
				"setflag o,!z",
				"undef eflags_sf",
				"undef eflags_zf",
				"undef eflags_af",
				"undef eflags_pf"
			);
		}
		else if (line.operands.length == 1 && size == 8)
		{
			return new PreparedLines(signType+"Mult88_16 rax,"+line.operands[0]+",qtp,qup",
				"mov rdx,qtp",
				"mov rax,qup",
				"cmp rdx,0x0",
				"setflag c,!z",
				"setflag o,!z",
				"undef eflags_sf",
				"undef eflags_zf",
				"undef eflags_af",
				"undef eflags_pf"
			);
		}

		// Only imul takes two or three operands, and only at 16, 32 or 64 bits.
		assert line.operands.length == 2 || line.operands.length == 3 : "Bad line "+line;
		assert "signed".equals(signType);
		assert size == 2 || size == 4 || size == 8;

		String dst, src0, src1;
		// With two operands the destination is also the first source, e.g. "imul eax,ebx"
		// multiplies eax by ebx.
		if (line.operands.length == 2)
		{
			dst = line.operands[0];
			src0 = line.operands[0];
			src1 = line.operands[1];
		}
		else
		{
			dst = line.operands[0];
			src0 = line.operands[1];
			src1 = line.operands[2];
		}

		if (size == 2)
		{
			return new PreparedLines(signType+"Mult224 "+src0+","+src1+",etp",
				"mov "+dst+",tp",
				"macro result=up,_getHighWordL,base=etp",
				"cmp up,0x0",
				"setflag c,!z",
				"setflag o,!z",
				"undef eflags_sf",
				"undef eflags_zf",
				"undef eflags_af",
				"undef eflags_pf"
			);
		}
		else if (size == 4)
		{
			// The low half fits only if the high half equals its sign fill: shifting eup right by
			// 31 gives all ones or all zeros, which is compared with etp.
			return new PreparedLines(signType+"Mult448 "+src0+","+src1+",etp,eup",
				"mov "+dst+",eup",
				"sar eup,0x1f",
				"cmp etp,eup",
				"setflag c,!z",
				"setflag o,!z",
				"undef eflags_sf",
				"undef eflags_zf",
				"undef eflags_af",
				"undef eflags_pf"
			);
		}
		else if (size == 8)
		{
			return new PreparedLines(signType+"Mult88_16 "+src0+","+src1+",qtp,qup",
				"mov "+dst+",qup",
				"cmp qtp,0x0",
				"setflag c,!z",
				"setflag o,!z",
				"undef eflags_sf",
				"undef eflags_zf",
				"undef eflags_af",
				"undef eflags_pf"
			);
		}
		throw new RuntimeException();
	}
}
