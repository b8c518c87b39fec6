/*
 * Eight issue kinds, declared as plain constants without fields or behavior.
 */
package obrilia;

public enum IssueType {
    UNKNOWN_OPCODE,
    VARIABLE_TARGET,
    UNKNOWN_FIXED_TARGET,
    CODE_RUNS_INTO_DATA,
    UNUSED_BLOCK,
    UNUSED_NOP_BLOCK,
    SHARED_BLOCK,
    SYMBOL_INSIDE_ASMLINE
}
