/*
 * Replaces the accumulator sign-extension instructions with explicit forms: cbw, cwde and cdqe
 * become a movsx of the low half into the wider register, while cwd, cdq and cqo become a macro
 * whose result goes to dx, edx or rdx from ax, eax or rax.
 */
package obrilia;

import java.util.List;

public class SignExtendRewriter extends FpuHandlerBase {

	protected SignExtendRewriter() {
		super("^(cbw|cwde|cwd|cdq|cqo|cdqe)$");
	}

	@Override
	public PreparedLines rewrite(List lines, int idx, AsmLine line) {
		assert (line.operands.length == 0);
		if ("cbw".equals(line.mnemonic)) {
			return new PreparedLines("~b.movsx ax,al");
		} else if ("cwde".equals(line.mnemonic)) {
			return new PreparedLines("~w.movsx eax,ax");
		} else if ("cdqe".equals(line.mnemonic)) {
			return new PreparedLines("~l.movsx rax,eax");
		} else if ("cwd".equals(line.mnemonic)) {
			return new PreparedLines("macro result=dx,_ia32_repeatSignBitW,value=ax");
		} else if ("cdq".equals(line.mnemonic)) {
			return new PreparedLines("macro result=edx,_ia32_repeatSignBitL,value=eax");
		} else if ("cqo".equals(line.mnemonic)) {
			return new PreparedLines("macro result=rdx,_ia32_repeatSignBitQ,value=rax");
		}
		throw new RuntimeException();
	}

}
