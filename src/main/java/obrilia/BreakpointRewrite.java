/*
 * Replaces a brk instruction with one macro line carrying the breakpoint number, then a labelled
 * marker line and a branch back to that label, so control never continues past the replacement.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class BreakpointRewrite extends LocalOperandPattern2 {
  final ArmPeepholeRules owner;
  protected BreakpointRewrite(ArmPeepholeRules owner) {
    super("^brk$");
    this.owner = owner;
  }
  @Override
  @Nullable
  protected PreparedLines rewrite(List<AsmLine> allLines, int index, AsmLine instruction) { 
    // brk takes exactly one operand, its immediate; "brk #0x3e8" yields "macro
    // _aarch64_breakpoint,num=#0x3e8".
    assert instruction.operands.length == 1;
    return new PreparedLines(
      "macro _aarch64_breakpoint,num=" + instruction.operands[0], 
      new Object[]{"L1: postNoReturnCallMarker", "b L1"}
    );
  }
}
