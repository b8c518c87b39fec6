/*
 * Immutable holder pairing an ExtendMode with a source bit count and a destination bit count.
 */
package obrilia;

class ExtendSpec {
  final ExtendMode mode;
  final int sourceBits;
  final int destBits;

  ExtendSpec(ExtendMode mode, int sourceBits, int destBits) {
    this.mode = mode;
    this.sourceBits = sourceBits;
    this.destBits = destBits;
  }
}
