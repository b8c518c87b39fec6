/*
 * Turns cbz and cbnz into a compare against zero and a conditional skip around an unconditional
 * branch to the original target. The flags are saved first and restored on both paths: the taken
 * path restores them just before its branch, the other path at L1. The rewrite therefore leaves
 * the flags as they were.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class CompareBranchRewrite extends LocalOperandPattern2 {
  final ArmPeepholeRules owner;
  protected CompareBranchRewrite(ArmPeepholeRules owner) {
    super("^cbn?z$");
    this.owner = owner;
  }
  @Override
  @Nullable
  protected PreparedLines rewrite(List<AsmLine> allLines, int index, AsmLine instruction) { 
    // Operands are the tested register and the branch target; "cbz x3,target" gives "cmp x3,#0x0",
    // "b.ne L1", then the restore and "b target".
    assert instruction.operands.length == 2;
    PreparedLines lines = new PreparedLines();
    lines.addLines("saveflags");
    lines.addLines("cmp " + instruction.operands[0] + ",#0x0");
    // The pattern admits only cbz and cbnz, so any other mnemonic reaching this branch is cbnz.
    if (instruction.mnemonic.equals("cbz")) {
      // Skip the branch when not zero
      lines.addLines("b.ne L1");
    } else {
      // Skip the branch when zero
      lines.addLines("b.eq L1");
    }
    // The taken path leaves through the b below and never reaches L1, so it needs its own restore.
    lines.addLines("restoreflags");
    lines.addLines("b " + instruction.operands[1]);
    lines.addLines("L1: restoreflags");
    return lines;
  }
}
