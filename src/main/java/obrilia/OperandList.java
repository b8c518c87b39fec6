/*
 * Gathers operand expressions in order for an owner, alongside a bit layout; add asserts that each
 * operand arrives at the next index: 0, then 1, and so on.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

class OperandList {
  final AbstractCallEmitter owner;
  final BitLayout types;
  final List<Expression2> operands;

  public OperandList(AbstractCallEmitter owner, BitLayout layout) {
    this.owner = owner;
    operands = new ArrayList<>();
    this.types = layout;
  }

  public void add(int opNum, Expression2 operand) {
    assert opNum == operands.size();
    this.operands.add(operand);
  }
}
