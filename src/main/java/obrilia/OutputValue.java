/*
 * Truth table output per row, with the single-character symbol used when printing tables.
 */
package obrilia;

public enum OutputValue {
	True("1"),
	False("0"),
	DontMatter(".");
	
	private final String symbol;

	private OutputValue(String symbol) {
		this.symbol = symbol;
	}

	public String getSymbol() {
		return symbol;
	}
	
}
