/*
 * Lists two format-string kinds, PRINTF and SCANF, as enum constants.
 */
package obrilia;

public enum FormatKind {

    PRINTF,

    SCANF;

}
