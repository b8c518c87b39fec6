package obrilia;

/**
 * Posted on the bus when the type, and with it maybe the name, of a function symbol changed.
 */
public class SymbolsChangedEvent {
	private final Symbol symbol;
	private final FunctionType function;

	public SymbolsChangedEvent(Symbol symbol, FunctionType function) {
		this.symbol = symbol;
		this.function = function;
	}

	public Symbol getSymbol() {
		return symbol;
	}
}
