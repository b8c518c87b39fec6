/*
 * Tags each declaration that splitDeclarations returns: struct, typedef or other.
 */
package obrilia;

enum DeclKind {
	STRUCT, TYPEDEF, OTHER,
}
