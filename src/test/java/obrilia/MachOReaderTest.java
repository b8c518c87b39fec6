package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.junit.Test;

/**
 * Reading a Mach-O executable: sections land at their VM addresses in one image, and each stub
 * slot is named after the symbol its indirect table entry gives.
 */
public class MachOReaderTest {

	private static MachOReader read() throws Exception {
		return new MachOReader(new File(MachOReaderTest.class.getResource("/bin/hello_arm64.macho").toURI()));
	}

	@Test
	public void eachStubIsNamedAfterItsIndirectSymbol() throws Exception {
		Symbol exit = null;
		for (Symbol symbol : (Iterable<Symbol>) read().getSections()) {
			if (symbol.getName().equals("_exit")) {
				exit = symbol;
			}
		}
		assertNotNull(exit);
		assertEquals(0x1000003b0L, exit.address.address);
		assertEquals(SymbolKind.FUNCTION, exit.getKind());
	}

	@Test
	public void codeIsReadAtItsVmAddress() throws Exception {
		// add w0, w0, w1 at the start of add
		assertEquals(0x0b010000, read().getImage().readLong(0x100000390L));
	}
}
