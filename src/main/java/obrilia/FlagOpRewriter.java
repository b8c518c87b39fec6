/*
 * Translates the flag instructions into setflag lines. The last letter of the mnemonic names the
 * flag, and the clear or set form supplies 0 or 1, so clc becomes "setflag c,0" and std becomes
 * "setflag d,1".
 */
package obrilia;

import java.util.List;

public class FlagOpRewriter extends FpuHandlerBase {
	protected FlagOpRewriter() {
		super("^(cl[cd]|st[cd]|cmc)$");
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {

		if(passedLine.mnemonic.matches("^cl[cdi]$")) {
			assert passedLine.operands.length == 0;
			String letter = String.valueOf(passedLine.mnemonic.charAt(passedLine.mnemonic.length()-1));
			return new PreparedLines("setflag "+letter+",0");
		}

		if(passedLine.mnemonic.matches("^st[cdi]$")) {
			assert passedLine.operands.length == 0;
			String letter = String.valueOf(passedLine.mnemonic.charAt(passedLine.mnemonic.length()-1));
			return new PreparedLines("setflag "+letter+",1");
		}

		if(passedLine.mnemonic.matches("^cmc$")) {
			assert passedLine.operands.length == 0;
			// cmc complements carry by assigning carry its own negation.
			return new PreparedLines("setflag c,!c");
		}

		return null;
	}
}
