package obrilia;

/**
 * Posted on the bus when a function is to be shown, such as after it was decompiled.
 */
public class FunctionSelectedEvent {
	private final Symbol symbol;

	public FunctionSelectedEvent(Symbol symbol) {
		this.symbol = symbol;
	}

	public Symbol getSymbol() {
		return symbol;
	}
}
