/*
 * Enumerates three operand forms, TwoRegs, AsIs and Narrow, with no data or behavior.
 */
package obrilia;

enum OperandForm {
  TwoRegs,
  AsIs,

  Narrow
}
