package obrilia;

/**
 * Where the name of a symbol comes from.
 */
public enum SymbolSource {
	/** Read from the symbols of the binary. */
	BINARY,
	/** Given by the user or the info file. */
	USER,
	/** Made up by the symbol table for an address that had no name. */
	GENERATED
}
