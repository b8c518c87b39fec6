/*
 * Holds two operand strings plus a result type that is always a 4-byte integer of undefined
 * signedness.
 */
package obrilia;

public class OperandPair {
  final String first, second;
  final OriginType result;

  public OperandPair(String first, String second) {
    this.first = first;
    this.second = second;
    this.result = new IntType(Signedness.UNDEF, 4);
  }
}
