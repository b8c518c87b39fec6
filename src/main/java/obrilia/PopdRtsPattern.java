/*
 * Finds popd, undefflags, rts and emits only the popd and rts lines, so the undefflags between
 * them is left out of the replacement.
 */
package obrilia;

import java.util.List;

public class PopdRtsPattern extends LocalOperandPattern {

  protected PopdRtsPattern() {
    super("^popd$", 2);
  }

  @Override
  public PreparedLines match(final List lines, final int i, final AsmLine line) {
    final AsmLine line2 = (AsmLine)lines.get(i + 1);
    final AsmLine line3 = (AsmLine)lines.get(i + 2);
    if (!"undefflags".equals(line2.mnemonic)) {
      return null;
    }
    if (!"rts".equals(line3.mnemonic)) {
      return null;
    } else {
      return new PreparedLines(line, new Object[] {
        line3
      });
    }
  }
}
