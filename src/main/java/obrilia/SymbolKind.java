package obrilia;

/**
 * What a symbol of the symbol table names.
 */
public enum SymbolKind {
	FUNCTION,
	GLOBAL,
	UNKNOWN
}
