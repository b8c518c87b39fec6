package obrilia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AmigaHunkFileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A load file of a code hunk (move.l #0,d0; rts) and a data hunk of one long. */
	private File hunkFile(int relocatedHunk) throws IOException {
		int[] longs = {
			BinHunk.HUNK_HEADER, 0, 2, 0, 1, 2, 1,
			BinHunk.HUNK_CODE, 2, 0x203c0000, 0x00004e75,
			// One offset, 2, in the code, holding an offset into the data hunk.
			BinHunk.HUNK_RELOC32, 1, relocatedHunk, 2, 0,
			BinHunk.HUNK_SYMBOL, 2, 0x5f737461, 0x72740000, 0, 0,
			BinHunk.HUNK_END,
			BinHunk.HUNK_DATA, 1, 0x12345678,
			BinHunk.HUNK_END,
		};
		ByteBuffer bytes = ByteBuffer.allocate(4 * longs.length);
		for (int value : longs) {
			bytes.putInt(value);
		}
		File file = folder.newFile("test.hunk");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes.array());
		}
		return file;
	}

	@Test
	public void relocationsPointIntoTheTargetHunkAndMarkTheOperand() throws IOException {
		AmigaHunkFile hunks = new AmigaHunkFile(hunkFile(1));
		assertEquals(2, hunks.getSegments().size());
		assertEquals(1, hunks.getSections().size());
		// The data hunk starts after the two longs of code.
		assertEquals(8, hunks.getImage().readLong(2));
		assertEquals(0x12345678, hunks.getImage().readLong(8));
		AsmLine line = hunks.createProgramInfo().lookup(0);
		assertEquals("move.l", line.mnemonic);
		assertArrayEquals(new String[] {"#$8(loc)", "d0"}, line.operands);
	}

	@Test
	public void aRelocationToAMissingHunkIsRefused() throws IOException {
		File file = hunkFile(5);
		try {
			new AmigaHunkFile(file);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), String.valueOf(e.getMessage()).contains("invalid relocation hunk reference"));
			return;
		}
		throw new AssertionError("the bad relocation was accepted");
	}
}
