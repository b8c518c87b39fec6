/*
 * Transformation kinds, named exactly in info-file 'transformations' lines.
 */
package obrilia;

public enum TransformType {
	NONE,
	JMP_TO_REFLECT,
	JMP_TO_JSR,
	JMP_AND_FALLTHROUGH_TO_JSR,
	INSERT_JSR,
	JSR_TO_JSR_AND_NORETURN
}
