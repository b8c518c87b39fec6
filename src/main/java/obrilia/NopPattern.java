package obrilia;

import java.util.List;

public class NopPattern extends LocalOperandPattern {

  protected NopPattern() {
    super("^.*$");
  }

  
  
  @Override
  public PreparedLines match(List lines, int i, AsmLine line) {
    PreparedLines newLines;

    // the instruction at this fixed address is replaced by a nop
    if (line.getAddress().address == 236168L) {
      newLines = new PreparedLines("nop");
    } else {
      newLines = null;
    }

    return newLines;
  }
}
