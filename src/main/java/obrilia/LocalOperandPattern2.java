/*
 * Base for rules matched by a pattern string, with an optional group index, that writes addresses
 * as "0x", the address text, then "(loc)".
 */
package obrilia;

public abstract class LocalOperandPattern2 extends LinePreparer {
  protected LocalOperandPattern2(String pattern) {
    super(pattern);
  }
  protected LocalOperandPattern2(String pattern, int groupIndex) {
    super(pattern, groupIndex);
  }

  @Override
  protected String formatAddress(CodeAddress addr) {
    return "0x" + addr + "(loc)";
  }
}
