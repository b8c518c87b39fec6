/*
 * Immutable pair of an OperandForm and an integer amount.
 */
package obrilia;

class OperandSpec2 {
  final OperandForm form;
  final int amount;

  OperandSpec2(OperandForm form, int amount) {
    this.form = form;
    this.amount = amount;
  }
}
