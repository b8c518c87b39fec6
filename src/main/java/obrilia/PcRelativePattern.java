package obrilia;

import java.util.List;
import java.util.regex.Pattern;

public class PcRelativePattern extends LocalOperandPattern {
  private static final Pattern PC_RELATIVE_REGEX = Pattern.compile("\\$[0-9a-f]+\\(pc\\)");
  
  
  
  protected PcRelativePattern() {
    super("^(lea|move).*$");
  }
  
  
  
  @Override
  public PreparedLines match(List lines, int i, AsmLine line) {
    PreparedLines newLines;

    // Only a source with a lowercase-hex pc-relative operand matches; lea becomes an immediate of
    // that hex value, move reads from that absolute address.
    if ("lea".equals(line.mnemonic) && PC_RELATIVE_REGEX.matcher(line.operands[0]).matches()) {
      final String target = line.operands[0].replace("(pc)", "");
      newLines = new PreparedLines("move.l #" + target + ',' + line.operands[1]);
    } else if (line.mnemonic.startsWith("move") && PC_RELATIVE_REGEX.matcher(line.operands[0]).matches()) {
      final String target = line.operands[0].replace("(pc)", "");
      // For move, the size suffix from the original mnemonic is kept.
      newLines = new PreparedLines(line.mnemonic + " " + target + ',' + line.operands[1]);
    } else {
      newLines = null;
    }

    return newLines;
  }
}
