package obrilia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryLoaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** mov ah,9; mov dx,0x10c; int 0x21; ret: shorter than any header the other formats read. */
	private static final byte[] COM = { (byte) 0xb4, 0x09, (byte) 0xba, 0x0c, 0x01, (byte) 0xcd, 0x21, (byte) 0xc3 };

	private File file(byte[] bytes) throws IOException {
		File f = folder.newFile();
		Files.write(f.toPath(), bytes);
		return f;
	}

	/** An MZ header of two paragraphs with the given CS:IP and the header-relocation offset. */
	private static byte[] mz(int size, int cs, int ip, int relocationTable) {
		byte[] b = new byte[size];
		b[0] = 'M';
		b[1] = 'Z';
		b[2] = (byte) (size % 512);
		b[4] = (byte) ((size + 511) / 512);
		b[8] = 2;
		b[0x14] = (byte) ip;
		b[0x16] = (byte) cs;
		b[0x18] = (byte) relocationTable;
		return b;
	}

	private static File resource(String name) throws Exception {
		return new File(BinaryLoaderTest.class.getResource("/bin/" + name).toURI());
	}

	@Test
	public void eachFormatIsLoadedByItsReader() throws Exception {
		Object[][] cases = {
				{ "hello.com", DosComFile.class, 0x100L },
				{ "hello.exe", DosMzFile.class, 0x0L },
				{ "hello_pe.exe", PeImageLoader.class, 0x40100bL },
				{ "hello_le.exe", LinearExecutableImage.class, 0x10010L },
				{ "hello_x86.elf", ElfBinary.class, 0x8048060L },
				{ "hello_arm64.macho", MachOReader.class, 0x100000398L },
				{ "hello.hunk", AmigaHunkFile.class, 0x0L } };
		for (Object[] c : cases) {
			BinaryFile binary = new BinaryLoader().loadImage(resource((String) c[0]), false);
			assertEquals((String) c[0], c[1], binary.getClass());
			assertEquals((String) c[0], (long) (Long) c[2], binary.getEntryPoint().address);
		}
	}

	@Test(expected = UnknownFormatException.class)
	public void fileOfNoFormatIsRefusedUnlessTreatedAsCom() throws Exception {
		File unknown = resource("unknown.bin");
		assertFalse(new BinaryLoader().canLoad(unknown));
		assertEquals(0x100, new BinaryLoader().loadImage(unknown, true).getEntryPoint().address);
		new BinaryLoader().loadImage(unknown, false);
	}

	@Test
	public void comProgramIsLoadedAfterThePsp() throws IOException {
		BinaryFile binary = new BinaryLoader().loadImage(file(COM), false);

		assertTrue(binary instanceof DosComFile);
		assertEquals(0x100, binary.getEntryPoint().address);
		assertEquals(0xb4, binary.getImage().readU8(0x100));
		assertEquals(0xc3, binary.getImage().readU8(0x107));
	}

	@Test
	public void mzEntryIsRelativeToTheLoadImageAndWordsReadLittleEndian() throws IOException {
		byte[] b = mz(32 + 0x17, 1, 4, 0x1c);
		// mov ax,0x1234 at CS:IP = 0x14 of the load image
		b[32 + 0x14] = (byte) 0xb8;
		b[32 + 0x15] = 0x34;
		b[32 + 0x16] = 0x12;
		BinaryFile binary = new BinaryLoader().loadImage(file(b), false);

		assertTrue(binary instanceof DosMzFile);
		assertEquals(0x14, binary.getEntryPoint().address);
		assertEquals(0x1234, binary.getImage().readU16(0x15));
	}

	@Test(expected = UnsupportedOperationException.class)
	public void neExecutableIsRefusedNotLoadedAsItsDosStub() throws IOException {
		byte[] b = mz(0x80, 0, 0, 0x40);
		b[0x3c] = 0x40;
		b[0x40] = 'N';
		b[0x41] = 'E';
		new BinaryLoader().loadImage(file(b), false);
	}

	@Test
	public void twoByteComProgramIsNotTakenForAnotherFormat() throws IOException {
		// int 0x20, the shortest DOS program
		BinaryFile binary = new BinaryLoader().loadImage(file(new byte[] { (byte) 0xcd, 0x20 }), false);

		assertTrue(binary instanceof DosComFile);
	}

	/**
	 * hello_le.exe with a third object of no pages behind the data object (as a stack object may
	 * be): the data object still holds the module's last, short page.
	 */
	@Test
	public void leObjectWithoutPagesAfterTheLastPageIsLoaded() throws Exception {
		byte[] le = Files.readAllBytes(resource("hello_le.exe").toPath());
		ByteBuffer b = ByteBuffer.allocate(le.length + 24).order(ByteOrder.LITTLE_ENDIAN);
		// The object table ends at 0x160: 0x1000 bytes at 0x30000, read/write data, page map index 3, no pages.
		b.put(le, 0, 0x160).putInt(0x1000).putInt(0x30000).putInt(0x2003).putInt(3).putInt(0).putInt(0);
		b.put(le, 0x160, le.length - 0x160);
		b.putInt(0x80 + 0x44, 3);
		// The tables behind the object table and the pages move by the 24 bytes of the entry.
		for (int field : new int[] { 0x48, 0x50, 0x58, 0x5c, 0x68, 0x6c, 0x70, 0x78, 0x80 }) {
			b.putInt(0x80 + field, b.getInt(0x80 + field) + 24);
		}
		BinaryFile binary = new BinaryLoader().loadImage(file(b.array()), false);

		assertEquals(0x10010, binary.getEntryPoint().address);
		assertEquals(2, binary.getImage().readU8(0x20000));
	}
}
