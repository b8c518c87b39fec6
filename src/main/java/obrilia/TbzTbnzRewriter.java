package obrilia;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Rewrites ARM tbz/tbnz (test bit and branch) into a flag-based sequence using tst and conditional
 * branches.
 */
class TbzTbnzRewriter extends LocalOperandPattern2 {
	final ArmPeepholeRules owner;
	
	protected TbzTbnzRewriter(ArmPeepholeRules owner) {
		super("^tbn?z$");
		
		this.owner = owner;
	}

	@Nullable
	@Override protected PreparedLines rewrite(List previousLines, int pos, AsmLine line) {
		// Expects exactly register, "#bit" immediate and branch target operands.
		assert line.operands.length == 3;
		
		String reg = line.operands[0];
		String imm = line.operands[1];
		String target = line.operands[2];
		
		assert imm.startsWith("#");
		
		int bitnum = Integer.parseInt(imm.substring(1));
		
		PreparedLines rc = new PreparedLines();
		
		// The tst clobbers the condition flags, which tbz/tbnz leave untouched, so the flags are
		// saved first and restored on both paths.
		rc.addLines("saveflags");
		// Bit number n becomes the mask 1 << n; for example "#5" gives "tst x0,#0x20". The shift
		// is on a long, so bit numbers up to 63 of an x register yield their 64-bit mask.
		rc.addLines("tst " + reg + ",#0x" + Long.toHexString(1L << bitnum));
		
		// tbz jumps when the bit is zero, so the skip label L1 is taken when the test result is
		// nonzero; tbnz uses the opposite condition.
		if (line.mnemonic.equals("tbz"))
			rc.addLines("b.ne L1");
		else
			rc.addLines("b.eq L1");
		
		rc.addLines("restoreflags");
		// Reached only when the tested bit matches the original branch condition; flags are
		// already restored here, before the jump.
		rc.addLines("b " + target);
		rc.addLines("L1: restoreflags");
		
		return rc;
	}
}
