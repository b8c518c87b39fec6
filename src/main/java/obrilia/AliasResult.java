package obrilia;

/**
 * Whether two memory addresses name the same place: surely, surely not, or perhaps.
 */
public enum AliasResult {
    IS_ALIASED,
    IS_NOT_ALIASED,
    MAY_ALIASED
}
