/*
 * Rewrites each adds instruction into a cmn on its two source operands, followed by a plain add
 * with the same three operands.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class AddsCompareRewrite extends LocalOperandPattern2 {
  final ArmPeepholeRules owner;
  protected AddsCompareRewrite(ArmPeepholeRules owner) {
    super("^adds$");
    this.owner = owner;
  }
  @Override
  @Nullable
  protected PreparedLines rewrite(List<AsmLine> allLines, int index, AsmLine instruction) { 
    // Operands are destination, first source and second source; "adds x0,x1,x2" becomes "cmn
    // x1,x2" then "add x0,x1,x2".
    assert instruction.operands.length == 3;
    PreparedLines lines = new PreparedLines();
    // Set the flags with cmn, then do the plain add
    lines.addLines("cmn " + instruction.operands[1] + "," + instruction.operands[2]);
    // The add comes second so that, when the destination is also a source, cmn still reads the
    // value before the add overwrites it.
    lines.addLines("add " + instruction.operands[0] + "," + instruction.operands[1] + "," + instruction.operands[2]);
    return lines;
  }
}
