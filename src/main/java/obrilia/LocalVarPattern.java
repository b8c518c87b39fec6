/*
 * Redirects branches and jumps through a map of JumpPair entries. For a line with a plain address
 * whose first target is a key in the map, the replacement is the same mnemonic aimed at the pair's
 * destination. Every other line gets null, meaning no match.
 */
package obrilia;

import java.util.List;
import java.util.Map;

public class LocalVarPattern extends LocalOperandPattern {

  private final Map locals;

  protected LocalVarPattern(final Map locals) {
    super("^.*$");
    this.locals = locals;
  }

  @Override
  public PreparedLines match(final List lines, final int i, final AsmLine line) {
    final CodeAddress address = line.getAddress();
    if (address.isPlain() && (line.getKind().isBranch() || line.getKind().isJump())) {
      final List targets = line.getTargets();
      if (!targets.isEmpty()) {
        final CodeAddress source = (CodeAddress)targets.get(0);
        final JumpPair pair = (JumpPair)locals.get(source);
        if (pair != null) {
          final CodeAddress destination = pair.to;
          assert destination.isPlain();
          // The destination prints as lowercase hex, so a bra whose destination is 0x1a2 becomes
          // "bra $1a2(loc)".
          final PreparedLines newLines = new PreparedLines(String.format("%s $%x(loc)", new Object[] {
             line.mnemonic, Long.valueOf(destination.address)
          }));
          return newLines;
        }
      }
    }
    return null;
  }

}
