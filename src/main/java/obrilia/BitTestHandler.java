/*
 * Expands bt, btc, btr and bts, each optionally carrying a w., l. or q. width prefix, into helper
 * macros. CF always receives the tested bit, and the three modifying forms then rewrite the
 * destination.
 */
package obrilia;

import java.util.List;

public class BitTestHandler extends FpuHandlerBase {
  final IntelMacroTable owner;

  protected BitTestHandler(IntelMacroTable owner) {
    super("^([wlq][.])?(bt|((btc|btr|bts)))$");
    this.owner = owner;
  }

  @Override public PreparedLines expand(List lines, int start, AsmLine line) {
    String destination = line.operands[0];
    String position = line.operands[1];
    String suffix = AbstractCallEmitter.suffixOf(owner.operandSize(line));
    PreparedLines result = new PreparedLines();
    // CF is read before the destination changes, so it reflects the bit's old value.
    result.addLines("macro result=eflags_cf,_isBitSet" + suffix + ",value=" + destination + ",bitNo=" + position);
    // Plain bt matches none of these suffixes and leaves the destination untouched.
    if (line.mnemonic.endsWith("btc")) {
      result.addLines("macro result=" + destination + ",_negateBit" + suffix + ",value=" + destination + ",bitNo=" + position);
    } else if (line.mnemonic.endsWith("btr")) {
      result.addLines("macro result=" + destination + ",_clearBit" + suffix + ",value=" + destination + ",bitNo=" + position);
    } else if (line.mnemonic.endsWith("bts")) {
      result.addLines("macro result=" + destination + ",_setBit" + suffix + ",value=" + destination + ",bitNo=" + position);
    }
    result.addLines("undef eflags_of", "undef eflags_sf", "undef eflags_af", "undef eflags_pf");
    return result;
  }
}
