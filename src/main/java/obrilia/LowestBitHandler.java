/*
 * Expands blsi, which isolates the lowest set bit of the source. A helper finds its index, and
 * that bit alone is set in a cleared destination with CF set; a zero source yields zero with ZF
 * set and CF cleared.
 */
package obrilia;

import java.util.List;

public class LowestBitHandler extends FpuHandlerBase {
  final IntelMacroTable owner;
  
  protected LowestBitHandler(IntelMacroTable owner) {
    super("^blsi$");
    this.owner = owner;
  }
  
  @Override public PreparedLines expand(List lines, int start, AsmLine line) {
    assert line.operands.length == 2: line;
    String dest = line.operands[0];
    String src = line.operands[1];
    int width = owner.operandSize(line);
        
    String tmp = owner.registers.formatRegister(ReturnRegister.PUBLIC_1, width);
    String suffix = AbstractCallEmitter.suffixOf(width);
    // The index lands in tmp before dest is cleared, so dest may equal src. For src = 0b1100, the
    // index is 2 and dest becomes 0b100.
    return new PreparedLines(
        "saveflags",
        "test " + src + "," + src,
        "jz Lzero",
        "restoreflags",
        "macro pos=" + tmp + ",_ia32_findLeastSignificantBitSet" + suffix + ",notZeroV=" + src,
        "mov " + dest + ",0x0",
        "macro result=" + dest + ",_setBit" + suffix + ",value=" + dest + ",bitNo=" + tmp,
        "updateszp " + dest,
        "setflag c,1",
        "jmp Lexit",
        "Lzero: restoreflags",
        "mov " + dest + ",0x0",
        "setflag z,1",
        "setflag s,0",
        "setflag c,0",
        "jmp Lexit",
        "Lexit: synnop",
        "setflag o,0",
        "undef eflags_af",
        "undef eflags_pf");
  }
}
