/*
 * Each input variable's role in a product term: absent, plain, or complemented.
 */
package obrilia;

public enum Literal {
	NotPresent,
	Normal,
	Negated
}
