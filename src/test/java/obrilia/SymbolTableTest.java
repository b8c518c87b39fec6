package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Set;

import org.junit.Test;

public class SymbolTableTest {

	private static final CodeAddress A = AddressFactory.of(0x401000L);
	private static final CodeAddress B = AddressFactory.of(0x402000L);

	@Test
	public void findSymbolPrefersTheKindsInTheOrderGiven() {
		SymbolTable table = new SymbolTable();
		Symbol global = new Symbol(A, "table", SymbolKind.GLOBAL, SymbolSource.BINARY);
		Symbol function = new Symbol(A, "main", SymbolKind.FUNCTION, SymbolSource.BINARY);
		table.addSymbol(global);
		table.addSymbol(function);

		assertSame(function, table.findSymbol(A, SymbolKind.FUNCTION, SymbolKind.GLOBAL));
		assertSame(global, table.findSymbol(A, SymbolKind.GLOBAL, SymbolKind.FUNCTION));
		assertNull(table.findSymbol(B, SymbolKind.FUNCTION, SymbolKind.GLOBAL));
		assertNull(table.findSymbol(A, SymbolKind.UNKNOWN));
	}

	@Test
	public void findOrCreateNamesAnUnnamedFunctionOnceAfterItsAddress() {
		SymbolTable table = new SymbolTable();
		table.addSymbol(new Symbol(A, "data", SymbolKind.GLOBAL, SymbolSource.BINARY));

		Symbol created = table.findOrCreate(B, SymbolKind.FUNCTION);
		assertEquals("F_0x" + B.addressHex(), created.getName());
		assertEquals(SymbolKind.FUNCTION, created.getKind());
		assertSame(created, table.findOrCreate(B, SymbolKind.FUNCTION));
		assertEquals(2, table.getAllSymbols().size());
	}

	@Test
	public void filtersCombineNameAddressKindAndSource() {
		SymbolTable table = new SymbolTable();
		table.addSymbol(new Symbol(A, "main", SymbolKind.FUNCTION, SymbolSource.BINARY));
		table.addSymbol(new Symbol(B, "main", SymbolKind.FUNCTION, SymbolSource.USER));
		table.addSymbol(new Symbol(B, "counter", SymbolKind.GLOBAL, SymbolSource.BINARY));

		Set<Symbol> binaryFunctions = table.findAll(SymbolFilter.create()
				.withKinds(SymbolKind.FUNCTION).withSources(SymbolSource.BINARY));
		assertEquals(1, binaryFunctions.size());
		assertEquals(A, binaryFunctions.iterator().next().getAddress());
		assertEquals(2, table.findAll(SymbolFilter.create().withAddress(B)).size());
		assertEquals("counter", table.findUnique(SymbolFilter.create().withAddress(B)
				.withKinds(SymbolKind.GLOBAL)).getName());
	}

	@Test(expected = IllegalStateException.class)
	public void findUniqueRejectsAnAmbiguousName() {
		SymbolTable table = new SymbolTable();
		table.addSymbol(new Symbol(A, "main", SymbolKind.FUNCTION, SymbolSource.BINARY));
		table.addSymbol(new Symbol(B, "main", SymbolKind.FUNCTION, SymbolSource.USER));
		table.findUnique(SymbolFilter.create().withName("main"));
	}

	@Test
	public void invalidNamesBecomeIdentifiers() {
		assertEquals("operator_new__", Symbol.toUnderscoreName("operator new[]"));
		assertEquals("_1st", Symbol.toUnderscoreName("1st"));
		assertEquals(false, Symbol.isValidName("a.b"));
		assertEquals(true, Symbol.isValidName(Symbol.toUnderscoreName("a.b")));
	}
}
