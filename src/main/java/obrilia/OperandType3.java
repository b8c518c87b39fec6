/*
 * Kinds of formatted operand; InstructionFormatter.formatOperand dispatches on each value.
 */
package obrilia;

public enum OperandType3 {
    OP_REG,
    OP_IMM,
    OP_JIMM,
    OP_PTR,
    OP_MEM,
    OP_CONST
}
