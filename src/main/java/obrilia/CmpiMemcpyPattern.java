/*
 * Finds a cmpi.w with a fixed immediate, then subq.l, then bcc.s, and replaces the three lines
 * with a memcpy macro call on a0 and a1. The byte count is the compared register copied into t0.
 * Both pointers are then advanced by t0, and the register gets moveq #0 followed by subq #1.
 */
package obrilia;

import java.util.List;

public class CmpiMemcpyPattern extends LocalOperandPattern {

  final M68kOptimizer optimizer;

  protected CmpiMemcpyPattern(final M68kOptimizer optimizer) {
    super("^cmpi.w$", 2);
    this.optimizer = optimizer;
  }

  @Override
  public PreparedLines match(final List lines, final int i, final AsmLine line) {
    assert line.operands.length == 2;
    if (!"#$12d8".equals(line.operands[0])) {
      return null;
    }
    final AsmLine line1 = (AsmLine)lines.get(i + 1);
    if (!"subq.l".equals(line1.mnemonic)) {
      return null;
    }
    final AsmLine line2 = (AsmLine)lines.get(i + 2);
    if (!"bcc.s".equals(line2.mnemonic)) {
      return null;
    }
    final String dest = line.operands[1];
    final CodeAddress target = (CodeAddress)line2.getTargets().get(0);
    // The branch must land exactly two bytes past the compare, so a cmpi.w at 0x100 needs a bcc.s
    // target of 0x102.
    if (target.address != line.getAddress().address + 2L) {
      return null;
    } else {
      assert dest.equals(line.operands[1]);
      assert "#$1".equals(line1.operands[0]);
      assert optimizer.syntax.isRegister(dest);
      return new PreparedLines(2, (new StringBuilder()).append("move.l ").append(dest).append(",t0").toString(), new Object[] {
        "macro _memcpy,src=a0,dest=a1,n=t0", "add.l t0,a0", "add.l t0,a1", "moveq.l #$0," + dest, "subq.l #$1," + dest, "undefFlags"
      });
    }
  }

}
