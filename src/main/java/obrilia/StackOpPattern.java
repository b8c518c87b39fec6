/*
 * Turns stack-pointer operations into push, pop, popd and rlvs lines, choosing the case by the
 * base mnemonic. Only these shapes are rewritten: a move from (a7)+ or to -(a7), a clr of -(a7),
 * an immediate add or sub to a7, and an lea of an a7-relative address into a7. Anything else
 * returns null.
 */
package obrilia;

import java.util.List;

public class StackOpPattern extends LocalOperandPattern {

  final M68kOptimizer optimizer;
  
  protected StackOpPattern(final M68kOptimizer optimizer) {
    super("^(move|clr|add|sub|lea).*$");
    this.optimizer = optimizer;
  }
  
  @Override
  public PreparedLines match(final List lines, final int i, final AsmLine line) {
    final String op = optimizer.syntax.getBaseMnemonic(line);
    if ("move".equals(op)) {
      assert line.operands.length == 2;
      // A pop needs a destination that REGISTER_PATTERN accepts, so a move from (a7)+ into memory
      // is not rewritten.
      if ("(a7)+".equals(line.operands[0]) && M68kOptimizer.REGISTER_PATTERN.matcher(line.operands[1]).matches()) {
        return new PreparedLines("pop." + optimizer.syntax.getSizeSuffix(line) + ' ' + line.operands[1], new Object[] {
          "undefflags"
        });
      }
      if ("-(a7)".equals(line.operands[1])) {
        assert !"t0".equals(line.operands[0]);
        // The source is staged in t0 before the push, so the source operand itself must not be t0.
        return new PreparedLines("move." + optimizer.syntax.getSizeSuffix(line) + ' ' + line.operands[0] + ",t0", new Object[] {
          (new StringBuilder("push.")).append(optimizer.syntax.getSizeSuffix(line)).append(" t0").toString(), "undefflags"
        });
      }
    } else if ("clr".equals(op)) {
      assert line.operands.length == 1;
      if ("-(a7)".equals(line.operands[0])) {
        return new PreparedLines("push." + optimizer.syntax.getSizeSuffix(line) + " #0", new Object[] {
          "undefflags"
        });
      }
    } else if ("add".equals(op)) {
      assert line.operands.length == 2;
      if ("a7".equals(line.operands[1]) && line.operands[0].startsWith("#")) {
        return new PreparedLines("popd  " + line.operands[0]);
      }
    } else if ("sub".equals(op)) {
      assert line.operands.length == 2;
      if ("a7".equals(line.operands[1]) && line.operands[0].startsWith("#")) {
        return new PreparedLines("rlvs  " + line.operands[0]);
      }
    } else if ("lea".equals(op)) {
      assert line.operands.length == 2;
      if ("a7".equals(line.operands[1]) && line.operands[0].contains("a7")) {
        // The displacement before '(' becomes the immediate, so "lea $8(a7),a7" gives "popd  #$8".
        return new PreparedLines("popd  #" + StringUtil2.split(line.operands[0], '(')[0]);
      }
    }
    return null;
  }

}
