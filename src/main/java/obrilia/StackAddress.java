/*
 * A base register, an optional index register and a byte offset. addressAt adds an extra offset
 * and prints it in lowercase hex: base a6, offset 8 and local offset 4 give $c(a6), or $c(a6,d0)
 * with index d0.
 */
package obrilia;

class StackAddress {
  final String base;
  String index;
  final int offset;

  StackAddress(final String base, final int offset) {
    this.base = base;
    this.offset = offset;
  }

  StackAddress(final String base, final String index, final int offset) {
    this.base = base;
    this.index = index;
    this.offset = offset;
  }
  
  public String addressAt(final int localOffset) {
    if (this.index == null) {
      return '$' + Integer.toHexString(offset + localOffset) + '(' + base + ')';
    } else {
      return '$' + Integer.toHexString(offset + localOffset) + '(' + base + ',' + index + ')';
    }
  }
}
