/*
 * Six register-class constants, REGCLASS_GPR through REGCLASS_XMM, with no attached behaviour.
 */
package obrilia;

public enum RegisterClass {
	REGCLASS_GPR,
	REGCLASS_MMX,
	REGCLASS_CR,
	REGCLASS_DB,
	REGCLASS_SEG,
	REGCLASS_XMM,
}
