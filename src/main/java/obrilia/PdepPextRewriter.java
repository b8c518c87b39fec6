/*
 * Maps pdep and pext to one macro named from the mnemonic plus a suffix for the operand size. It
 * passes the source and the mask, and the macro's result is written into the destination.
 */
package obrilia;

import java.util.List;

public class PdepPextRewriter extends FpuHandlerBase {

	final IntelMacroTable owner;

	protected PdepPextRewriter(IntelMacroTable owner) {
		super("^(pdep|pext)$");
		this.owner = owner;
	}

	@Override
	public PreparedLines rewrite(List objectLines, int index, AsmLine passedLine) {
		assert passedLine.operands.length == 3 : passedLine;
		String dest = passedLine.operands[0];
		String src = passedLine.operands[1];
		String mask = passedLine.operands[2];
		String suffix = AbstractCallEmitter.suffixOf(owner.operandSize(passedLine));
		return new PreparedLines("macro newV="+dest+",_ia32_"+passedLine.mnemonic+suffix+",v="+src+",mask="+mask);
	}
}
