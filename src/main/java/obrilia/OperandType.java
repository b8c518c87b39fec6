package obrilia;

/**
 * What the text of one assembly operand denotes, as OperandParser.classifyOperand sorts it.
 */
public enum OperandType {
    Register,
    RegisterPair,
    Global,
    NumberInt,
    Complex
}
