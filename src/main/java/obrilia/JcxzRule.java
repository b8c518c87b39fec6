package obrilia;

import java.util.List;

/**
 * Rewrites jcxz or jecxz as a zero test of cx or ecx that reaches the original target only when
 * the register is zero, with flags saved before the test and restored on both paths so the rewrite
 * leaves them as they were.
 */
public class JcxzRule extends FpuHandlerBase
{
	protected JcxzRule()
	{
		super("^j(e)?cxz$");
	}
	
	@Override
	public PreparedLines apply(List lines, int index, AsmLine line)
	{
		assert 1 == line.operands.length;
		assert line.getTargetArray()[0] != null;
		if (line.overlaps(line.getTargetArray()[0])) return null;
		PreparedLines prepared = new PreparedLines();
		prepared.addLines("saveflags");
		// "jcxz" does not contain "jecxz", so it falls to the 16-bit test.
		if (line.mnemonic.contains("jecxz")) prepared.addLines("l.test ecx,ecx");
		else prepared.addLines("w.test cx,cx");
		prepared.addLines("jnz L1");
		prepared.addLines("restoreflags");
		prepared.addLines("jmp "+line.operands[0]);
		prepared.addLines("L1: restoreflags");
		return prepared;
	}
}
