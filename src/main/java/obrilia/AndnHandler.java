/*
 * Expands andn into pseudo-instructions that compute the complement of the second operand ANDed
 * with the third. OF and CF are cleared, and AF and PF are left undefined.
 */
package obrilia;

import java.util.List;

public class AndnHandler extends FpuHandlerBase {
  final IntelMacroTable owner;

  protected AndnHandler(IntelMacroTable owner) {
    super("^andn$");
    this.owner = owner;
  }
  
  @Override public PreparedLines expand(List lines, int start, AsmLine line) {
    assert line.operands.length == 3: line;
    String dest = line.operands[0];
    String src0 = line.operands[1];
    String src1 = line.operands[2];
    int width = owner.operandSize(line);
    // The result is built in a scratch register at the operand width and copied to dest last, so
    // dest may name either source.
    String tmp = owner.registers.formatRegister(ReturnRegister.PUBLIC_1, width);
    return new PreparedLines("mov " + tmp + "," + src0,
        "~not " + tmp,
        "~and " + tmp + "," + src1,
        "mov " + dest + "," + tmp,
        "updateszp " + dest,
        "undef eflags_af",
        "undef eflags_pf",
        "setflag o,0",
        "setflag c,0");
  }
}
