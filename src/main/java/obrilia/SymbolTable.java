package obrilia;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The symbols of a program: names of functions and globals at addresses, from the binary, the
 * user or made up. Several symbols may share an address or a name; queries keep the order in
 * which the symbols were added.
 */
public class SymbolTable {
	private final List<Symbol> symbols = new ArrayList<>();

	/**
	 * A name of one kind stands once at an address: the binary's symbol stays when the user gives
	 * the same one again. A function symbol takes over the symbol of its name there whose kind the
	 * binary left global or open, with that symbol's source.
	 */
	public void addSymbol(Symbol symbol) {
		if (symbol.getKind() == SymbolKind.FUNCTION) {
			for (Symbol open : findAll(SymbolFilter.create().withName(symbol.getName()).withAddress(symbol.address)
					.withKinds(SymbolKind.GLOBAL, SymbolKind.UNKNOWN))) {
				removeSymbol(open);
				symbol = new Symbol(symbol.address, symbol.getName(), SymbolKind.FUNCTION, open.getSource());
			}
		}
		if (findAll(SymbolFilter.create().withName(symbol.getName()).withAddress(symbol.address)
				.withKinds(symbol.getKind())).isEmpty()) {
			symbols.add(symbol);
		}
	}

	public void removeSymbol(Symbol symbol) {
		symbols.remove(symbol);
	}

	/**
	 * A copy of all symbols, which the caller may sort.
	 */
	public List<Symbol> getAllSymbols() {
		return new ArrayList<>(symbols);
	}

	public Set<Symbol> findAll(SymbolFilter filter) {
		Set<Symbol> result = new LinkedHashSet<>();
		for (Symbol symbol : symbols) {
			if (filter.accepts(symbol)) {
				result.add(symbol);
			}
		}
		return result;
	}

	public Set<Symbol> find(SymbolFilter filter) {
		return findAll(filter);
	}

	/**
	 * The only symbol the filter accepts, or null when there is none; more than one is an error.
	 */
	public @Nullable Symbol findUnique(SymbolFilter filter) {
		Set<Symbol> found = findAll(filter);
		if (found.size() > 1) {
			throw new IllegalStateException("Expected at most one symbol but found " + found.size() + ": " + found);
		}
		return found.isEmpty() ? null : found.iterator().next();
	}

	/**
	 * The symbol at the address of the first of the kinds that has one there, so the kinds are
	 * in order of preference; null when none of them has a symbol there.
	 */
	public @Nullable Symbol findSymbol(CodeAddress address, SymbolKind... kinds) {
		for (SymbolKind kind : kinds) {
			for (Symbol symbol : symbols) {
				if (symbol.getKind() == kind && symbol.getAddress().equals(address)) {
					return symbol;
				}
			}
		}
		return null;
	}

	public @Nullable Symbol find(CodeAddress address, SymbolKind... kinds) {
		return findSymbol(address, kinds);
	}

	/**
	 * The symbol of that kind at the address; when there is none, a function takes the GLOBAL or
	 * UNKNOWN symbol there, else one named after the address is added ("F_0x" and the address for a
	 * function, "g_0x" and the address otherwise).
	 */
	public Symbol findOrCreate(CodeAddress address, SymbolKind kind) {
		Symbol symbol = findSymbol(address, kind);
		Symbol open = kind == SymbolKind.FUNCTION ? findSymbol(address, SymbolKind.GLOBAL, SymbolKind.UNKNOWN) : null;
		if (symbol == null && open != null) {
			// A symbol whose kind the binary left global or open (an untyped ELF symbol, a hunk
			// file's) becomes the function symbol with its name and source, as ProgramData turns
			// one for a called address.
			removeSymbol(open);
			symbol = new Symbol(address, open.getName(), kind, open.getSource());
			addSymbol(symbol);
		} else if (symbol == null) {
			if (kind == SymbolKind.FUNCTION) {
				symbol = Symbol.forAddress(address);
			} else {
				symbol = new Symbol(address, address.getName(), kind, SymbolSource.GENERATED);
			}
			addSymbol(symbol);
		}
		return symbol;
	}

	/**
	 * The function symbol with this name; there must be one. The info file names a function
	 * either by a name or by its address in hex; an address gets its function symbol.
	 */
	public Symbol getFunction(String name) {
		if (AddressFactory.isHexAddress(name)) {
			return findOrCreate(AddressFactory.parse(name), SymbolKind.FUNCTION);
		}
		Symbol symbol = findUnique(SymbolFilter.create().withName(name).withKinds(SymbolKind.FUNCTION));
		if (symbol == null) {
			throw new IllegalArgumentException("There is no function named " + StringUtil2.quote(name));
		}
		return symbol;
	}
}
