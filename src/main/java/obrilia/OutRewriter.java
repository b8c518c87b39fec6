/*
 * Turns out into a call of an _ia32_out macro and picks B, W or L from whether the value register
 * is al, ax or eax. For example, "out dx,al" yields "macro _ia32_outB,value=al,port=dx".
 */
package obrilia;

import java.util.List;

public class OutRewriter extends FpuHandlerBase {

	protected OutRewriter() {
		super("^out$");
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
		assert passedLine.operands.length == 2;
		String dest = passedLine.operands[0];
		String source = passedLine.operands[1];
		String suffix;
		if("al".equals(source)) {
			suffix = "B";
		} else if("ax".equals(source)) {
			suffix = "W";
		} else if("eax".equals(source)) {
			suffix = "L";
		} else {
			// Any other value operand aborts the rewrite.
			throw new RuntimeException();
		}
		return new PreparedLines("macro _ia32_out"+suffix+",value="+source+",port="+dest);
	}
}
