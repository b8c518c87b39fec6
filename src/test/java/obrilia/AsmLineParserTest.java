package obrilia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AsmLineParserTest {

	@Test
	public void prefixesJoinTheMnemonicAndBracketsKeepTheirCommas() {
		AsmLine line = AsmLineParser.parse("00401000+3 /addr32  movsb   [esi+ecx,2],al");
		assertEquals(0x401000L, line.getAddress().address);
		assertEquals(3, line.getSize());
		assertEquals("/addr32 movsb", line.mnemonic);
		assertArrayEquals(new String[]{"[esi+ecx,2]", "al"}, line.operands);
	}

	@Test
	public void aSubAddressCarriesNoBytes() {
		AsmLine line = AsmLineParser.parse("00401000.2+0 jmp 00401010");
		assertEquals(2, line.getAddress().sub);
		assertEquals(0, line.getSize());
		assertArrayEquals(new String[]{"00401010"}, line.operands);
	}

	@Test(expected = IllegalArgumentException.class)
	public void aShortAddressIsRejected() {
		AsmLineParser.parse("100+2 nop x");
	}
}
