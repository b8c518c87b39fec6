package obrilia;

/**
 * The kinds of auxiliary variables that structuring introduces; NameGenerator names each after its
 * kind.
 */
public enum VariableNames2 {
	LOOP_VARIABLE_INITIAL_VALUE,
	LOOP_VARIABLE_BEFORE_UPDATE_VALUE,
	LOOP_VARIABLE_AFTER_UPDATE_VALUE,
	COMPLEX_IF_ELSE_MODE,
	IF_ELSE_MODE,
	BREAK_BLOCK_TMP_VAR,
	LOOP_EXIT_VARIANT
}
