/*
 * Expands lzcnt and tzcnt. A zero source gives the operand width in bits with CF set; otherwise a
 * helper finds the highest or lowest set bit, and the count is derived from that index in a
 * scratch register.
 */
package obrilia;

import java.util.List;

public class CountZerosHandler extends FpuHandlerBase {
  final IntelMacroTable owner;

  protected CountZerosHandler(IntelMacroTable owner) {
    super("^(tzcnt|lzcnt)$");
    this.owner = owner;
  }
  
  @Override public PreparedLines expand(List lines, int start, AsmLine line) {
    String source = line.operands[1];
    String destination = line.operands[0];
    int width = owner.operandSize(line);
    String suffix = AbstractCallEmitter.suffixOf(width);
    String tmp = owner.registers.formatRegister(ReturnRegister.PUBLIC_2, width);

    String func = line.mnemonic.contains("lzcnt") ? "Most" : "Least";
    PreparedLines result = new PreparedLines(
        "saveflags",
        "test " + source + "," + source,
        "jz L_zero",
        "restoreflags",
        "setflag c,0",
        "macro pos=" + tmp + ",_ia32_find" + func + "SignificantBitSet"
          + suffix + ",notZeroV=" + source);
    // on lzcnt we subtract the most significant bit index
    // from the highest bit index to find the leading zero count
    if (func.equals("Most")) {
      // For a 4-byte operand whose top set bit is bit 20, the destination becomes 0x1f - 20 = 11
      // leading zeros.
      result.addLines(
          "mov " + destination + ",0x" + Integer.toHexString(width * 8 - 1),
          "~sub " + destination + "," + tmp);
    } else {
      // The index of the lowest set bit equals the trailing zero count.
      result.addLines("mov " + destination + "," + tmp);
    }
    // The zero path clears ZF and stores width * 8, which is 0x20 for four bytes.
    result.addLines(
        "updateszp " + destination,
        "jmp L_cont",
        "L_zero: restoreflags",
        "setflag c,1",
        "setflag z,0",
        "mov " + destination + ",0x" + Integer.toHexString(width * 8),
        "L_cont: synnop",
        "undef eflags_of",
        "undef eflags_sf",
        "undef eflags_af",
        "undef eflags_pf");
    return result;
  }
}
