/*
 * Expands lds, les, lss, lfs and lgs into two moves. The offset at the memory operand goes into
 * the named register, and the segment value is read from just past it, at a distance equal to that
 * register's size.
 */
package obrilia;

import java.util.List;

public class SegmentLoadRule extends FpuHandlerBase
{
	final IntelMacroTable context;

	protected SegmentLoadRule(IntelMacroTable context)
	{
		super("^l[dsefg]s$");
		this.context = context;
	}

	@Override
	public PreparedLines apply(List lines, int index, AsmLine line)
	{
		assert 2 == line.operands.length;
		// The second mnemonic letter names the segment, so "les" gives "es".
		String segment = line.mnemonic.charAt(1)+"s";
		Register reg = context.registers.find(line.operands[0]);
		int size = reg.size.getSize();
		
		//the segment value is stored right after the offset
		String addr = line.operands[1];
		assert addr.endsWith("]");
		addr = addr.replace(']', '+');
		// With a 4-byte register, "[ebx]" becomes "[ebx+0x4]".
		addr += String.format("0x%x]", size);

		return new PreparedLines
		(
			"mov "+line.operands[0]+","+line.operands[1],
			"mov "+segment+","+addr
		);
	}
}
