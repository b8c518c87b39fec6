/*
 * Lists two constants, Flag and Int, with no fields or methods.
 */
package obrilia;

public enum ValueKind {
	Flag,
	Int
}
