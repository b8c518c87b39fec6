/*
 * Lists the operand forms an FPU instruction can take; only the int and float forms count as
 * memory.
 */
package obrilia;

enum OperandType2 {
    // the two registers are implicit
    NoOperand,
    SingleOperand_Float,
    SingleOperand_Int,
    SingleOperand_Register,
    TwoOperands;

    public boolean isMemory() {
        return this==SingleOperand_Int || this==SingleOperand_Float;
    }
}
