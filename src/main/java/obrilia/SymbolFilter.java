package obrilia;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Selects symbols of a symbol table by name, address, kind and source. A criterion left unset
 * accepts every symbol; each with... call returns a new filter.
 */
public final class SymbolFilter {
	private final @Nullable String name;
	private final @Nullable CodeAddress address;
	private final @Nullable Set<SymbolKind> kinds;
	private final @Nullable Set<SymbolSource> sources;

	private SymbolFilter(@Nullable String name, @Nullable CodeAddress address,
			@Nullable Set<SymbolKind> kinds, @Nullable Set<SymbolSource> sources) {
		this.name = name;
		this.address = address;
		this.kinds = kinds;
		this.sources = sources;
	}

	public static SymbolFilter create() {
		return new SymbolFilter(null, null, null, null);
	}

	public SymbolFilter withName(String newName) {
		return new SymbolFilter(newName, address, kinds, sources);
	}

	public SymbolFilter withAddress(CodeAddress newAddress) {
		return new SymbolFilter(name, newAddress, kinds, sources);
	}

	public SymbolFilter withKinds(SymbolKind... newKinds) {
		return new SymbolFilter(name, address, EnumSet.copyOf(Arrays.asList(newKinds)), sources);
	}

	public SymbolFilter withSources(SymbolSource... newSources) {
		return new SymbolFilter(name, address, kinds, EnumSet.copyOf(Arrays.asList(newSources)));
	}

	public boolean accepts(Symbol symbol) {
		return (name == null || name.equals(symbol.getName()))
				&& (address == null || address.equals(symbol.getAddress()))
				&& (kinds == null || kinds.contains(symbol.getKind()))
				&& (sources == null || sources.contains(symbol.getSource()));
	}
}
