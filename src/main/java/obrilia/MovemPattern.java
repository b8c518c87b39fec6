/*
 * Expands a movem into one move per listed register, stepping by 2 or 4 bytes according to the
 * size suffix. A '(' in the first operand means a load into the registers; otherwise the second
 * operand must hold memory, for a store. Post-increment loads and pre-decrement stores through a7
 * become pop or push lines. Through other base registers they become explicit move plus add or sub
 * steps. Any other memory operand is parsed by the optimizer into a StackAddress.
 */
package obrilia;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MovemPattern extends LocalOperandPattern {

  final M68kOptimizer optimizer;
  
  protected MovemPattern(final M68kOptimizer optimizer) {
    super("^movem.*$");
    this.optimizer = optimizer;
  }

  @Override
  public PreparedLines match(final List lines, final int i, final AsmLine line) {
    assert line.operands.length == 2;
    // Only the last two characters are checked: ".w" gives 2 bytes, ".l" gives 4, and any other
    // suffix throws.
    final String suffix = line.mnemonic.substring(line.mnemonic.length() - 2);
    int bytes;
    if (".w".equals(suffix)) {
      bytes = 2;
    } else {
      if (".l".equals(suffix)) {
        bytes = 4;
      } else {
        throw new RuntimeException("assertion error");
      }
    }
    int dir;
    // Character code 40 is '('. A parenthesis in the first operand marks memory as the source, so
    // dir 1 means a load into the registers.
    if (line.operands[0].indexOf(40) >= 0) {
      dir = 1;
    } else {
      if (line.operands[1].indexOf(40) >= 0) {
        dir = 0;
      } else {
        throw new RuntimeException("assertion error");
      }
    }
    final PreparedLines newLines = new PreparedLines();
    if (dir != 0) {
      final List regs = optimizer.syntax.parseRegisterList(line.operands[1]);
      if (M68kOptimizer.POSTINC_PATTERN.matcher(line.operands[0]).matches()) {
        // Characters 1 and 2 of a post-increment operand such as "(a3)+" give the base register
        // "a3".
        final String baseReg = line.operands[0].substring(1, 3);
        assert optimizer.syntax.isRegister(baseReg);
        if ("a7".equals(baseReg)) {
          for (final Iterator regsIt = regs.iterator(); regsIt.hasNext(); newLines.addLines(new StringBuilder("~pop.").append(optimizer.syntax.getSizeSuffix(line)).append(' ').append((String)regsIt.next()).toString())) {
            ;
          }
        } else {
          for (final Iterator regsIt = regs.iterator(); regsIt.hasNext();) {
            final String reg = (String)regsIt.next();
            // Each register is loaded through the base register, and then the base is stepped by
            // the element size, as post-increment would do.
            newLines.addLines("~move" + suffix + " (" + baseReg + ")," + reg);
            newLines.addLines("~add" + suffix + " #$" + bytes + ',' + baseReg);
          }
        }
      } else {
        StackAddress srcSpec;
        try {
          srcSpec = optimizer.parseSpec(line.operands[0]);
        } catch (final Exception ex) {
          throw new RuntimeException("Failed to parse movem " + line, ex);
        }
        // Register j reads at offset j * bytes, so the third register of a .l transfer reads 8
        // bytes past the parsed offset.
        for (int j = 0; j < regs.size(); ++j) {
          final String reg = (String)regs.get(j);
          newLines.addLines("~move" + suffix + ' ' + srcSpec.addressAt(j * bytes) + ',' + reg);
        }
      }
    } else {
      final List regs = optimizer.syntax.parseRegisterList(line.operands[0]);
      if (M68kOptimizer.PREDEC_PATTERN.matcher(line.operands[1]).matches()) {
        // Characters 2 and 3 of "-(a3)" give "a3". The list is reversed so the last register is
        // stored first, leaving the first register at the lowest address.
        final String baseReg = line.operands[1].substring(2, 4);
        Collections.reverse(regs);
        if ("a7".equals(baseReg)) {
          for (final Iterator regsIt = regs.iterator(); regsIt.hasNext(); newLines.addLines((new StringBuilder("~push.")).append(optimizer.syntax.getSizeSuffix(line)).append(' ').append((String)regsIt.next()).toString())) {
            ;
          }
        } else {
          for (final Iterator regsIt = regs.iterator(); regsIt.hasNext();) {
            final String reg = (String)regsIt.next();
            // Each store is preceded by a decrement of the base by the element size.
            newLines.addLines((new StringBuilder("~sub")).append(suffix).append(" #$").append(bytes).append(',').append(baseReg).toString());
            newLines.addLines((new StringBuilder("~move")).append(suffix).append(' ').append(reg).append(',').append('(').append(baseReg).append(')').toString());
          }
        }
      } else {
        // Stores use the same ascending offsets as loads: register j goes to j * bytes.
        final StackAddress dstSpec = optimizer.parseSpec(line.operands[1]);
        for (int j = 0; j < regs.size(); ++j) {
          final String reg = (String)regs.get(j);
          newLines.addLines("~move" + suffix + ' ' + reg + ',' + dstSpec.addressAt(j * bytes));
        }
      }
    }
    return newLines;
  }
}
