/*
 * Finds a five-line word copy loop: bra.s to the compare, move.w (src)+,(dest)+, addq.l #$1 on a
 * counter, cmp.l against a limit, and blt.s back to the move. It replaces the loop with one memcpy
 * call, advances both pointers by the byte count, and sets the counter to the limit.
 */
package obrilia;

import java.util.List;

public class SubLoopPattern extends LocalOperandPattern {

  final M68kOptimizer optimizer;

  protected SubLoopPattern(final M68kOptimizer optimizer) {
    super("^bra\\.s$", 4);
    this.optimizer = optimizer;
  }

  @Override
  public PreparedLines match(final List lines, final int i, final AsmLine line) {
    final AsmLine line3 = (AsmLine)lines.get(i + 1);
    if (!"move.w".equals(line3.mnemonic)) {
      return null;
    }
    final String src = stripParens(line3.operands[0]);
    final String dest = stripParens(line3.operands[1]);
    if (src == null || dest == null) {
      return null;
    }
    final AsmLine line4 = (AsmLine)lines.get(i + 2);
    if (!"addq.l".equals(line4.mnemonic)) {
      return null;
    }
    final AsmLine line5 = (AsmLine)lines.get(i + 3);
    if (!"cmp.l".equals(line5.mnemonic)) {
      return null;
    }
    final AsmLine line6 = (AsmLine)lines.get(i + 4);
    if (!"blt.s".equals(line6.mnemonic)) {
      return null;
    }
    final CodeAddress loop = (CodeAddress)line6.getTargets().get(0);
    if (loop.address != line3.getAddress().address) {
      return null;
    }
    // The opening bra.s must target the compare line, so the test runs before the first copy.
    if (((CodeAddress)line.getTargets().get(0)).address != line5.getAddress().address) {
      return null;
    }
    final String srcBytes = line5.operands[0];
    final String destBytes = line5.operands[1];
    assert "#$1".equals(line4.operands[0]);
    assert line4.operands[1].equals(destBytes);
    assert optimizer.syntax.isRegister(destBytes);
    assert optimizer.syntax.isRegister(srcBytes);
    // The byte count is (limit - counter) * 2, so a limit of 10 and a counter of 4 give 12 bytes,
    // which is six words.
    return new PreparedLines(4, (new StringBuilder("move.l ")).append(srcBytes).append(",t0").toString(), new Object[] {
      "sub.l " + destBytes + ",t0", "add.l t0,t0", "macro _memcpy,src=" + src + ",dest=" + dest + ",n=t0", "add.l t0," + src, "add.l t0," + dest, "move.l " + srcBytes + "," + destBytes, 
      "undefFlags"
    });
  }

  private String stripParens(final String s) {
    if (s.startsWith("(") && s.endsWith(")+")) {
      return s.substring(1, s.length() - 2);
    } else {
      return null;
    }
  }

}
