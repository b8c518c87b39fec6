/*
 * Enumerates three modes, NoExtend, Signed and Zero, with no data or behavior.
 */
package obrilia;

enum ExtendMode {
  NoExtend,
  Signed,
  Zero
}
