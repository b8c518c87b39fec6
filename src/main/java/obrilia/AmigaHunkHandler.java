/*
 * Recognises Amiga hunk executables by their first big-endian long word and creates an
 * AmigaHunkFile for them.
 */
package obrilia;

import java.io.File;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import lombok.SneakyThrows;

public class AmigaHunkHandler implements FormatHandler {

	@Override
	@SneakyThrows
	public boolean matches(final FileChannel fc) {
		MappedByteBuffer map = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
		map.order(ByteOrder.BIG_ENDIAN);
		// A file shorter than four bytes cannot hold the header code, so it is rejected before the
		// read.
		if (map.limit() < 4) return false;

		int magic = map.getInt();
		return (magic == BinHunk.HUNK_HEADER);
	}

	@Override
	public BinaryFile createImage(File imageFile) {
		return new AmigaHunkFile(imageFile);
	}

}
