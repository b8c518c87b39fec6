package obrilia;

/**
 * Posted on the bus when an already decompiled function is picked in the function list.
 */
public class FunctionDecompiledEvent {
	private final Symbol symbol;

	public FunctionDecompiledEvent(Symbol symbol) {
		this.symbol = symbol;
	}

	public Symbol getSymbol() {
		return symbol;
	}
}
