/*
 * Finds a move.b from (src)+ to (dest)+ followed by a bne back to that move, and replaces the loop
 * with string macros. The source length plus one is put in t0, the copy macro runs, and both
 * pointers are advanced by t0.
 */
package obrilia;

import java.util.List;

public class StrcpyPattern extends LocalOperandPattern {

  final M68kOptimizer optimizer;

  protected StrcpyPattern(final M68kOptimizer optimizer) {
    super("^move.b$", 1);
    this.optimizer = optimizer;
  }

  @Override
  public PreparedLines match(final List lines, final int i, final AsmLine line) {
    assert line.operands.length == 2;
    final AsmLine line2 = (AsmLine)lines.get(i + 1);
    // Any mnemonic starting with bne is accepted, and only its first target is compared with the
    // move's address.
    if (!line2.mnemonic.startsWith("bne")) {
      return null;
    }
    final CodeAddress target = (CodeAddress)line2.getTargets().get(0);
    if (line.getAddress().address != target.address) {
      return null;
    }
    final String src = stripParens(line.operands[0]);
    final String dest = stripParens(line.operands[1]);
    if (src == null || dest == null) {
      return null;
    } else {
      assert optimizer.syntax.isRegister(src) : src;
      assert optimizer.syntax.isRegister(dest) : dest;
      return new PreparedLines(1, (new StringBuilder("macro len=t0,_strlen,s=")).append(src).toString(), new Object[] {
        "add.l #1,t0", "macro _strcpy,src=" + src + ",dest=" + dest, "add.l t0," + src, "add.l t0," + dest, "undefFlags"
      });
    }
  }



  private String stripParens(final String s) {
    if (s.startsWith("(") && s.endsWith(")+")) {
      return s.substring(1, s.length() - 2);
    } else {
      return null;
    }
  }

}
