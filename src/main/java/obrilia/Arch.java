/*
 * Instruction-set variants a disassembler can be built for; Arm64Disassembler accepts only A64.
 */
package obrilia;

public enum Arch {        
    A32,
    T32,
    A64;
};
