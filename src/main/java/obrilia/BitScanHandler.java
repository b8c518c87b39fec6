/*
 * Expands bsf and bsr with a w., l. or q. prefix. A zero source sets ZF and leaves the destination
 * undefined; otherwise ZF is cleared and a helper stores the index of the lowest or highest set
 * bit.
 */
package obrilia;

import java.util.List;

public class BitScanHandler extends FpuHandlerBase {
  final IntelMacroTable owner;

  protected BitScanHandler(IntelMacroTable owner) {
    super("^[wlq]\\.(bsf|bsr)$");
    this.owner = owner;
  }
  
  @Override public PreparedLines expand(List lines, int start, AsmLine line) {
    String source = line.operands[1];
    String destination = line.operands[0];
    int width = owner.operandSize(line);
    // bsr locates the most significant set bit, bsf the least significant one
    String func = line.mnemonic.contains("bsr") ? "Most" : "Least";
    // The zero test runs between saveflags and restoreflags, so its own flag changes are undone on
    // both paths before ZF is set.
    return new PreparedLines(
        "saveflags",
        "test " + source + "," + source,
        "jz L_zero",
        "restoreflags",
        "setflag z,0",
        "macro pos=" + destination + ",_ia32_find" + func + "SignificantBitSet"
          + AbstractCallEmitter.suffixOf(width) + ",notZeroV=" + source,
        "jmp L_cont",
        "L_zero: restoreflags",
        "setflag z,1",
        "undef " + destination,
        "L_cont: synnop",
        "undef eflags_cf",
        "undef eflags_of",
        "undef eflags_sf",
        "undef eflags_af",
        "undef eflags_pf");
  }
}
