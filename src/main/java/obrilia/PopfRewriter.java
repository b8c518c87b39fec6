/*
 * Rewrites popfw and popfd as a pop into a temporary, tp for the word form and etp otherwise. A
 * macro then splits that value into eight separate flag variables.
 */
package obrilia;

import java.util.List;

public class PopfRewriter extends FpuHandlerBase {

	protected PopfRewriter() {
		super("^popf[wd]$");
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {

		boolean rtl = passedLine.mnemonic.endsWith("w");
		String tmp = rtl ? "tp" : "etp";
		String suffix = rtl ? "W" : "L";

		PreparedLines lines = new PreparedLines();
		lines.addLines("pop "+tmp);
		lines.addLines("macro o=eflags_of,d=eflags_df,i=eflags_if,s=eflags_sf,z=eflags_zf,a=eflags_af,p=eflags_pf,c=eflags_cf,_ia32_separateFlags"+
			suffix+",value="+tmp);

		return lines;
	}
}
