/*
 * Finds adda.l #$1 on an address register, then tst.b through that register, then a bne back to
 * the adda, and replaces the three with a strlen macro into t0. The register is then advanced by
 * t0.
 */
package obrilia;

import java.util.List;

public class StrlenPattern extends LocalOperandPattern {
  
  final M68kOptimizer optimizer;

  protected StrlenPattern(final M68kOptimizer optimizer) {
    super("^adda.l$", 2);
    this.optimizer = optimizer;
  }
  
  @Override
  public PreparedLines match(final List lines, final int i, final AsmLine line) {
    final AsmLine line2 = (AsmLine)lines.get(i + 1);
    final AsmLine line3 = (AsmLine)lines.get(i + 2);
    if (!line3.mnemonic.startsWith("bne")) {
      return null;
    }
    if (!"adda.l".equals(line.mnemonic)) {
      return null;
    }
    final CodeAddress target = (CodeAddress)line3.getTargets().get(0);
    if (target.address != line.getAddress().address) {
      return null;
    }
    if (!M68kOptimizer.ADDR_REG_INDIRECT_PATTERN.matcher(line2.operands[0]).matches()) {
      return null;
    }
    // Stripping the parentheses from an operand such as "(a2)" gives the register name "a2".
    final String s = line2.operands[0].replace("(", "").replace(")", "");
    assert optimizer.syntax.isAddressRegister(s);
    if (!"#$1".equals(line.operands[0]) || !"tst.b".equals(line2.mnemonic)) {
      return null;
    }
    assert line.operands[1].equals(s);
    assert line2.operands.length == 1;
    return new PreparedLines(2, line, new Object[] {
      "macro len=t0,_strlen,s=" + s, "add.l t0," + s, "undefFlags"
    });
  }

}
