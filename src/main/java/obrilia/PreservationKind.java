/*
 * Declares three constants, UNCHANGED, PERSERVED and DESTROYED, with no further state.
 */
package obrilia;

public enum PreservationKind {

    UNCHANGED,
    PERSERVED,
    DESTROYED;

}
