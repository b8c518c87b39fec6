/*
 * Rewrites each ands instruction into a tst on its two source operands, followed by a plain and
 * with the same three operands.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class AndsTestRewrite extends LocalOperandPattern2 {
  final ArmPeepholeRules owner;
  protected AndsTestRewrite(ArmPeepholeRules owner) {
    super("^ands$");
    this.owner = owner;
  }
  @Override
  @Nullable
  protected PreparedLines rewrite(List<AsmLine> allLines, int index, AsmLine instruction) { 
    // Operands are destination, first source and second source; "ands w0,w1,w2" becomes "tst
    // w1,w2" then "and w0,w1,w2".
    assert instruction.operands.length == 3;
    PreparedLines lines = new PreparedLines();
    // Set the flags with tst, then do the plain and
    lines.addLines("tst " + instruction.operands[1] + "," + instruction.operands[2]);
    // The and comes second so that, when the destination is also a source, tst still reads the
    // value before the and overwrites it.
    lines.addLines("and " + instruction.operands[0] + "," + instruction.operands[1] + "," + instruction.operands[2]);
    return lines;
  }
}
