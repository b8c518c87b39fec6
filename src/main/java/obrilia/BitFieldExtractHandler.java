/*
 * Expands bextr into a call to the width-suffixed _ia32_extractBits helper, taking start and
 * length from two narrowed pieces of the third operand. CF and OF are cleared, and AF, SF and PF
 * are left undefined.
 */
package obrilia;

import java.util.List;

public class BitFieldExtractHandler extends FpuHandlerBase {
  final IntelMacroTable owner;
  
  protected BitFieldExtractHandler(IntelMacroTable owner) {
    super("^bextr$");
    this.owner = owner;
  }

  @Override public PreparedLines expand(List lines, int start, AsmLine line) {
    assert line.operands.length == 3: line;
    String dest = line.operands[0];
    String src0 = line.operands[1];
    String src1 = line.operands[2];
    int width = owner.operandSize(line);
    // Both pieces are taken at offsets 0x0 and 0x8 into temporaries formatted at width 1, whatever
    // the operand width.
    String tmp0 = owner.registers.formatRegister(ReturnRegister.PUBLIC_1, 1);
    String tmp1 = owner.registers.formatRegister(ReturnRegister.PUBLIC_2, 1);
    String suffix = AbstractCallEmitter.suffixOf(width);
    return new PreparedLines(
        "narrow " + tmp0 + "," + src1 + ",0x0",
        "narrow " + tmp1 + "," + src1 + ",0x8",
        "macro newV=" + dest + "," + "_ia32_extractBits" + suffix + ",v=" + src0
          + ",start=" + tmp0 + ",len=" + tmp1,
        "updateszp " + dest,
        "undef eflags_af",
        "undef eflags_sf",
        "undef eflags_pf",
        "setflag c,0",
        "setflag o,0");
  }
}
