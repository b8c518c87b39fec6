package obrilia;

/**
 * The roles of the temporary registers that rewrites and handlers ask a register set to name for
 * a given size: three scratch registers, the register a call's result lands in, and the float
 * temporary.
 */
public enum ReturnRegister {
	PUBLIC_1,
	PUBLIC_2,
	PUBLIC_3,
	CALL_RESULT,
	FLOAT
}
