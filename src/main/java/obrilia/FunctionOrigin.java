package obrilia;

/**
 * Records where a function signature came from; FunctionBuilder.build carries it over unchanged
 * from the source function.
 */
public enum FunctionOrigin
{
	ENVIRONMENT_SPECIFIC,
	ASM_OPCODE_SUPPORT,
	FROM_LIBRARY_FILE,
	FROM_INFO_FILE,
	CREATED_BY_OBRILIA,
	USER_VIA_GUI,
	OTHER
}
