/*
 * Replaces one exact cmpa.l line against an a4-relative slot, followed by one exact bcs.w text,
 * with a single synnop line. The match compares formatted text, so any other spelling of the
 * operands fails.
 */
package obrilia;

import java.util.List;

public class StackCheckCmpaPattern extends LocalOperandPattern {

  protected StackCheckCmpaPattern() {
    super("^cmpa[.]l$", 1);
  }



  @Override
  public PreparedLines match(List lines, int i, AsmLine line) {
    PreparedLines newLines;

    if ((!"cmpa.l".equals(line.mnemonic) || !"cmpa.l $35fc(a4),a7".equals(line.formatText(false))) || !"bcs.w $3ffa(loc)".equals(((AsmLine)lines.get(i + 1)).formatText(false))) {
      newLines = null;
    } else {
      newLines = new PreparedLines(1, "synnop for stack check", new Object[0]);
    }
    return newLines;
  }
}
