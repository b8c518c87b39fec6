/*
 * Writes code text to a PrintWriter, indenting each print by two spaces per level, minus any level
 * remembered through setIndent.
 */
package obrilia;

import java.io.PrintWriter;

public final class IndentedWriter
  implements CodeWriter {

  private final PrintWriter out;

  /**
   * Remember the value sent to {@link #setIndent(int)}, but do not write indentation immediately.
   */
  private int indentLevel;

  public IndentedWriter(PrintWriter out) {
    this.out = out;
  }

  @Override
  public void newline() {
    println(0, "");
  }

  @Override
  public void print(int indentLevel, String text) {
    printIndented(indentLevel, text, false);
  }

  @Override
  public void println(int indentLevel, String text) {
    printIndented(indentLevel, text, true);
  }

  @Override
  public void setIndent(int indentLevel) {
    this.indentLevel = indentLevel;
  }

  @Override
  public void write(String str) {
    out.write(str);
  }

  /**
   * Prints two spaces for each level by which indentLevel exceeds the remembered level, e.g.
   * setIndent(1) then print(3, x) writes four spaces, and nothing when not above it; the
   * remembered level is then cleared, so only the first print after setIndent is reduced.
   */
  private void printIndented(int indentLevel, String text, boolean newline) {
    for (int i = 0; i < indentLevel - this.indentLevel; i++) {
      out.print("  ");
    }
    this.indentLevel = 0;
    out.print(text);
    if (newline) {
      out.println();
    }
  }

}
