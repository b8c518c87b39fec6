package obrilia;

import java.util.List;

/**
 * Loads sign, zero, aux, parity and carry from ah; the flags are trashed first, then the macro
 * sets them.
 */
public class SahfRewriter extends FpuHandlerBase {

	protected SahfRewriter() {
		super("^sahf$");
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
		return new PreparedLines(
			"trashflags",
			"macro s=eflags_sf,z=eflags_zf,a=eflags_af,p=eflags_pf,c=eflags_cf,_ia32_separateFlagsB,value=ah"
		);
	}
}
