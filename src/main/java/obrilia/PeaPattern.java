/*
 * Rewrites pea as a push. An operand without '(' is pushed as an immediate; an addressing-mode
 * operand is first loaded into t0 with lea, and then t0 is pushed.
 */
package obrilia;

import java.util.List;

public class PeaPattern extends LocalOperandPattern {
  
  protected PeaPattern() {
    super("^pea$");
  }
  
  @Override
  public PreparedLines match(final List lines, final int i, final AsmLine line) {
    assert line.operands.length == 1;
    
    final PreparedLines newLines = new PreparedLines();
    final String operand = line.operands[0];
    if (operand.indexOf('(') == -1) {
      newLines.addLines("~push.l #" + operand);
    } else {
      newLines.addLines("~lea " + operand + ",t0");
      newLines.addLines("~push.l t0");
    }
    return newLines;
  }
}
