/*
 * A pattern whose mnemonic regex is meant never to match real instructions, and whose match
 * returns null for every line.
 */
package obrilia;

import java.util.List;

import javax.annotation.Nullable;

class NeverMatchPattern extends LocalOperandPattern {
  final M68kOptimizer optimizer;
  
  protected NeverMatchPattern(final M68kOptimizer optimizer) {
    super("^does not exists$");
    this.optimizer = optimizer;
  }
  
  @Override
  @Nullable
  protected PreparedLines match(final List lines, final int i, final AsmLine line) {
    return null;
  }
}
