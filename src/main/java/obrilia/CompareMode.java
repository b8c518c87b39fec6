package obrilia;

/**
 * What a rep-prefixed string instruction does: copy (movs), fill (stos), load (lods), compare
 * while equal or unequal (repe/repne cmps), count the repeats of a value or find it (repe/repne
 * scas), or move through a port (ins, outs).
 */
public enum CompareMode {
    MULTI_COPY,
    MULTI_FILL,
    MULTI_LOAD,
    MULTI_CMP_EQUAL,
    MULTI_CMP_UNEQUAL,
    MULTI_SCAN_COUNT,
    MULTI_SCAN_FIND,
    MULTI_IN,
    MULTI_OUT
}
