package obrilia;

/**
 * How an instruction uses an operand: read, written, only its address taken (lea), or not said.
 */
public enum AccessMode {
    READ,
    WRITE,
    LEA,
    UNSPECIFIED
}
