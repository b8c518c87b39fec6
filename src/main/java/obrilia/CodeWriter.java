package obrilia;

public interface CodeWriter {

  void newline();

  /**
   * Print indentation and text.
   *
   * @param indentLevel
   *     the current level of this statement. 0 is at the beginnig of the line, 1 is indented by one etc.
   * @param text
   *     The text to be printed.
   */
  void print(int indentLevel, String text);

  /**
   * Print indentation, text and newline.
   *
   * @param indentLevel
   *     the current level of this statement. 0 is at the beginnig of the line, 1 is indented by one etc.
   * @param text
   *     The text to be printed.
   */
  void println(int indentLevel, String text);

  /**
   * Remember the indendation level but write no indentation at all until print is called.
   *
   * @param indentLevel
   *     the current level of this statement. 0 is at the beginnig of the line, 1 is indented by one etc.
   */
  void setIndent(int indentLevel);

  /**
   * Writes without any indentation and without a trailing newline.
   * This can be used to append to the currently open line.
   */
  void write(String text);
}
