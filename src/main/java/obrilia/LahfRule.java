package obrilia;

import java.util.List;

/**
 * Replaces lahf with a macro that packs the sign, zero, auxiliary, parity and carry flags into ah.
 */
public class LahfRule extends FpuHandlerBase
{
	protected LahfRule()
	{
		super("^lahf$");
	}
	
	@Override
	public PreparedLines apply(List lines, int index, AsmLine line)
	{
		return new PreparedLines("macro result=ah,_ia32_combineFlagsB,s=eflags_sf,z=eflags_zf,a=eflags_af,p=eflags_pf,c=eflags_cf");
	}
}
