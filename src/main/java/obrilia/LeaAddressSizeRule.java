/*
 * Lowers an lea that carries an explicit address-size prefix. When that size equals the
 * destination register's size it becomes a plain lea; otherwise the address is computed into a
 * scratch register of the prefix size and then narrowed or zero-extended into the destination.
 */
package obrilia;

import java.util.List;

public class LeaAddressSizeRule extends FpuHandlerBase
{
	final IntelMacroTable context;
	
	protected LeaAddressSizeRule(IntelMacroTable context)
	{
		super("^/addr.* lea$");
		this.context = context;
	}
	
	@Override
	public PreparedLines apply(List lines, int index, AsmLine line)
	{
		assert line.operands.length == 2;
		
		String reg = line.operands[0];
		String addr = line.operands[1];
		
		int registerSize = context.registers.sizeOf(reg);
		
		//the mnemonic carries the address size in bits, e.g. "/addr32 lea"
		String sizeStr = line.mnemonic.replace(" lea", "");
		sizeStr = sizeStr.replace("/addr", "");
		// "/addr32 lea" leaves "32", which gives 4 bytes.
		int sizeBits = Integer.parseInt(sizeStr);
		assert sizeBits == 16 || sizeBits == 32 || sizeBits == 64;
		int sizeBytes = sizeBits/8;
		
		if (sizeBytes == registerSize)
		{
			return new PreparedLines("lea "+reg+","+addr);
		}
		else
		{
			char sizeLetter = ValueType.ofBitSize(sizeBytes*8).getCode();
			
			String tpReg = context.registers.nameFor(ReturnRegister.PUBLIC_1, sizeBytes);
			// "/addr32 lea" into a 2-byte register computes into a 4-byte scratch and narrows;
			// "/addr16 lea" into a 4-byte register zero-extends.
			if (sizeBytes > registerSize)
			{
				return new PreparedLines
				(
					"lea "+tpReg+","+addr,
					sizeLetter+".narrow "+reg+","+tpReg+",0x0"
				);
			}
			else
			{
				return new PreparedLines
				(
					"lea "+tpReg+","+addr,
					sizeLetter+".movzx "+reg+","+tpReg
				);
			}
		}
	}
}
