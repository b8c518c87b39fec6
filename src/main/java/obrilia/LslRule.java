/*
 * Replaces lsl with a macro that loads the segment limit of src into dest and reports success
 * through the zero flag.
 */
package obrilia;

import java.util.List;

public class LslRule extends FpuHandlerBase
{
	protected LslRule()
	{
		super("^lsl$");
	}
	
	@Override
	public PreparedLines apply(List lines, int index, AsmLine line)
	{
		assert line.operands.length == 2 : line;
		return new PreparedLines("macro success=eflags_zf,dest="+line.operands[0]+",_ia32_lsl,src="+line.operands[1]);
	}
}
