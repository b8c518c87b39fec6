/*
 * Rewrites pushfw and pushfd by combining eight flag variables through a macro into a temporary,
 * then pushing that temporary. The temporary is tp for the word form and etp otherwise; this
 * mirrors the popf rewrite.
 */
package obrilia;

import java.util.List;

public class PushfRewriter extends FpuHandlerBase {

	protected PushfRewriter() {
		super("^pushf[wd]$");
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {

		boolean rtl = passedLine.mnemonic.endsWith("w");
		String tmp = rtl ? "tp" : "etp";
		String suffix = rtl ? "W" : "L";

		PreparedLines lines = new PreparedLines();
		lines.addLines("macro result="+tmp+",_ia32_combineFlags"+
			suffix+",o=eflags_of,d=eflags_df,i=eflags_if,s=eflags_sf,z=eflags_zf,a=eflags_af,p=eflags_pf,c=eflags_cf");
		lines.addLines("push "+tmp);
		return lines;
	}
}
