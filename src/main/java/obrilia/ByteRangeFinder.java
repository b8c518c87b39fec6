/*
 * Finds the range from the row's first ASCII-styled span to the row's end, as start offset and
 * length, or null if there is none.
 */
package obrilia;

class ByteRangeFinder implements RangeFinder {
  @Override
  public Range2 findRange(TextRow row) {
    int pos = 0;
    int foundStart = -1;
    for (TextSpan s : row.getSpans()) {
      if (s.getStyle() == TextStyles.ASCII && foundStart == -1) {
        foundStart = pos;
      }
      pos += s.getText().length();
    }
    if (foundStart != -1) {
      return new Range2(foundStart, pos - foundStart);
    } else {
      return null;
    }
  }
}
