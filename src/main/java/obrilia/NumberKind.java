/*
 * Enumerates four number kinds: bit, signed, unsigned and other.
 */
package obrilia;

public enum NumberKind {
  BIT, SIGNED, UNSIGNED, OTHER
}
