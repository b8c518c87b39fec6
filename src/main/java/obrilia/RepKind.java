package obrilia;

/**
 * Classifies a string instruction by operation and by its rep, repe or repne prefix. NONE marks a
 * non-string line.
 */
enum RepKind {
	NONE,

	SINGLE_IN, SINGLE_OUT, SINGLE_COPY, SINGLE_LOAD, SINGLE_FILL, SINGLE_CMP, SINGLE_SCAN,

	MULTI_IN, MULTI_OUT, MULTI_COPY, MULTI_LOAD, MULTI_FILL,

	// repe-cmps1-to-4 vs repne-cmps1-to-4
	MULTI_CMP_EQUAL, MULTI_CMP_UNEQUAL,

	// repe-scas vs repne-scas
	MULTI_SCAN_COUNT, MULTI_SCAN_FIND
}
