/*
 * Finds the five-line run popd, undefflags, nop, jsr, rts. When every mnemonic matches, the lines
 * are emitted in the order nop, jsr, popd, rts, so the popd moves after the call. The undefflags
 * line is not among the emitted lines.
 */
package obrilia;

import java.util.List;

public class PopdJsrPattern extends LocalOperandPattern {
  
  protected PopdJsrPattern() {
    super("^popd$", 4);
  }
  
  @Override
  public PreparedLines match(final List lines, final int i, final AsmLine line) {
    final AsmLine line2 = (AsmLine)lines.get(i + 1);
    if (!"undefflags".equals(line2.mnemonic)) {
      return null;
    }
    final AsmLine line3 = (AsmLine)lines.get(i + 2);
    if (!"nop".equals(line3.mnemonic)) {
      return null;
    }
    final AsmLine line4 = (AsmLine)lines.get(i + 3);
    if (!"jsr".equals(line4.mnemonic)) {
      return null;
    }
    final AsmLine line5 = (AsmLine)lines.get(i + 4);
    if (!"rts".equals(line5.mnemonic)) {
      return null;
    } else {
      return new PreparedLines(line3, new Object[] {
        line4, line, line5
      });
    }
  }
}
