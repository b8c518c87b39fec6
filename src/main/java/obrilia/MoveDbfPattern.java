/*
 * Finds a move between two post-increment operands followed by a dbf that branches back to that
 * move, and replaces the pair with a memcpy macro call. The byte count in t0 is the dbf counter's
 * low 16 bits plus one, scaled by the operand size. Afterwards both pointers advance by t0, and
 * the counter's low word is set to all ones.
 */
package obrilia;

import java.util.List;

public class MoveDbfPattern extends LocalOperandPattern {

  final M68kOptimizer optimizer;

  protected MoveDbfPattern(final M68kOptimizer optimizer) {
    super("^move.*$", 1);
    this.optimizer = optimizer;
  }
  
  @Override
  public PreparedLines match(final List lines, final int i, final AsmLine line) {
    assert line.operands.length == 2;
    final AsmLine line2 = (AsmLine)lines.get(i + 1);
    if (!"dbf".equals(line2.mnemonic)) {
      return null;
    }
    final String cycleCount = line2.operands[0];
    final CodeAddress target = (CodeAddress)line2.getTargets().get(0);
    if (line.getAddress().address != target.address) {
      return null;
    } else {
      final int bytes = optimizer.syntax.getOperandSize(line);
      final String src = stripParens(line.operands[0]);
      final String dest = stripParens(line.operands[1]);
      if (src == null || dest == null) {
        return null;
      }
      assert optimizer.syntax.isRegister(cycleCount);
      assert optimizer.syntax.isRegister(src) : src;
      assert optimizer.syntax.isRegister(dest) : dest;
      // For example, a counter of 9 with a .l move gives (9 + 1) * 4 = 40 bytes, because t0 is
      // doubled twice.
      final PreparedLines newLines = new PreparedLines(1, "move.l " + cycleCount + ",t0", new Object[] {
        "and.l #$ffff,t0", "add.l #1,t0"
      });
      if (bytes == 4) {
        newLines.addLines("add.l t0,t0");
        newLines.addLines("add.l t0,t0");
      } else if (bytes == 2) {
        newLines.addLines("add.l t0,t0");
      } else if (bytes != 1) {
        throw new RuntimeException("assertion error");
      }
      newLines.addLines("macro _memcpy,src=" + src + ",dest=" + dest + ",n=t0", "add.l t0," + src, "add.l t0," + dest, "or.l #$ffff," + cycleCount, "undefFlags");
      return newLines;
    }
  }



  /**
   * Turns "(a0)+" into "a0"; any operand without that shape gives null.
   */
  private String stripParens(final String s) {
    if (s.startsWith("(") && s.endsWith(")+")) {
      return s.substring(1, s.length() - 2);
    } else {
      return null;
    }
  }

}
