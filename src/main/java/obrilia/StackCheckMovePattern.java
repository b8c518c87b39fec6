/*
 * Replaces four lines with one synnop line: move.l a7,d0, a line whose mnemonic starts with sub, a
 * cmp.l whose first operand is $35fc(a4), and the exact text bcs.w $3ffa(loc). Only the mnemonic
 * of the sub line is checked, so any operands are accepted there.
 */
package obrilia;

import java.util.List;

public class StackCheckMovePattern extends LocalOperandPattern {

  protected StackCheckMovePattern() {
    super("^move[.]l$", 3);
  }

  @Override
  public PreparedLines match(List lines, int i, AsmLine line) {
    PreparedLines newLines;

    if (!"move.l".equals(line.mnemonic) || !"a7".equals(line.operands[0]) || !"d0".equals(line.operands[1])) {
      newLines = null;
      return newLines;
    }
    final AsmLine line2 = (AsmLine)lines.get(i + 1);
    final AsmLine line3 = (AsmLine)lines.get(i + 2);
    final AsmLine line4 = (AsmLine)lines.get(i + 3);
    if (!line2.mnemonic.startsWith("sub") || !"cmp.l".equals(line3.mnemonic) || !"$35fc(a4)".equals(line3.operands[0]) || !"bcs.w $3ffa(loc)".equals(line4.formatText(false))) {
      newLines = null;
    } else {
      newLines = new PreparedLines(3, "synnop for stack check", new Object[0]);
    }
    return newLines;
  }
}
