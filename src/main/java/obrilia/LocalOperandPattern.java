/*
 * Base for the rewrite patterns here; addresses in their output are written as "$" plus the
 * address plus "(loc)".
 */
package obrilia;

public abstract class LocalOperandPattern extends LinePreparer {

  protected LocalOperandPattern(final String mnemonicRegex) {
    super(mnemonicRegex);
  }

  protected LocalOperandPattern(final String mnemonicRegex, final int numLines) {
    super(mnemonicRegex, numLines);
  }

  @Override
  protected String formatAddress(final CodeAddress toAddress) {
    return "$" + toAddress + "(loc)";
  }
}
