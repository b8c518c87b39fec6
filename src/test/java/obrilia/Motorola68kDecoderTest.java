package obrilia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Test;

public class Motorola68kDecoderTest {

	private static AsmLine decode(SortedMap relocations, int... words) {
		ByteBuffer bytes = ByteBuffer.allocate(2 * words.length + 8).order(ByteOrder.BIG_ENDIAN);
		for (int word : words) {
			bytes.putShort((short) word);
		}
		return new Motorola68kDecoder(new Image(bytes), relocations).lookup(0);
	}

	private static void assertLine(AsmLine line, int size, String mnemonic, String... operands) {
		assertEquals(mnemonic, line.mnemonic);
		assertArrayEquals(operands, line.operands);
		assertEquals(size, line.getSize());
	}

	@Test
	public void decodesOperandsInTheOrderOfTheirExtensionWords() {
		SortedMap none = new TreeMap();
		assertLine(decode(none, 0x203c, 0x0000, 0x0001), 6, "move.l", "#$1", "d0");
		assertLine(decode(none, 0x31bc, 0x1234, 0x1004), 6, "move.w", "#$1234", "$4(a0,d1.w)");
		assertLine(decode(none, 0x4eae, 0xfdd8), 4, "jsr", "$-228(a6)");
		assertLine(decode(none, 0x2258), 2, "movea.l", "(a0)+", "a1");
		assertLine(decode(none, 0x70ff), 2, "moveq.l", "#$-1", "d0");
	}

	@Test
	public void predecrementMovemReadsItsMaskBitReversed() {
		SortedMap none = new TreeMap();
		assertLine(decode(none, 0x48e7, 0xf002), 4, "movem.l", "d0-d3/a6", "-(a7)");
		assertLine(decode(none, 0x4cdf, 0x0404), 4, "movem.l", "(a7)+", "d2/a2");
	}

	@Test
	public void branchTargetsCountFromTheWordAfterTheOpcode() {
		SortedMap none = new TreeMap();
		assertLine(decode(none, 0x6604), 2, "bne.s", "$6(loc)");
		assertLine(decode(none, 0x6000, 0x0010), 4, "bra.w", "$12(loc)");
		assertLine(decode(none, 0x51c8, 0xfffe), 4, "dbf", "d0", "$0(loc)");
		// A branch to an odd address is no instruction; its word stays as unknown.
		assertLine(decode(none, 0x6001), 2, "unknown");
	}

	@Test
	public void refusesModesTheInstructionDoesNotAllow() {
		SortedMap none = new TreeMap();
		// move.b cannot read an address register, and jmp cannot jump to a data register.
		assertLine(decode(none, 0x1008), 2, "unknown");
		assertLine(decode(none, 0x4ec0), 2, "unknown");
	}

	@Test
	public void relocatedOperandsAreMarkedAsPlacesInTheImage() {
		SortedMap relocations = new TreeMap();
		relocations.put(new Relocation(2, OperandSize.Long), false);
		assertLine(decode(relocations, 0x23fc, 0x0000, 0x0010, 0x0000, 0x0020), 10, "move.l", "#$10(loc)", "$20");
		assertEquals(true, relocations.get(new Relocation(2, OperandSize.Long)));
	}
}
