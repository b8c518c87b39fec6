package obrilia;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Recognizes NE (New Executable, 16-bit Windows and OS/2) files: an MZ stub whose header
 * points at a "NE" signature. Nothing here loads NE images, so createImage refuses them instead
 * of letting the MZ handler load only the stub.
 */
public class NeHandler implements FormatHandler {

	@Override
	public boolean matches(FileChannel channel) throws IOException {
		MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		if (buffer.limit() < 0x40 || buffer.getShort(0) != 0x5A4D || buffer.getShort(0x18) < 0x28) return false;

		int neHeaderOffset = buffer.getInt(0x3c);
		if (neHeaderOffset < 0x40 || neHeaderOffset > buffer.limit() - 2) return false;
		// "NE" read as a little-endian short
		return buffer.getShort(neHeaderOffset) == 0x454E;
	}

	@Override
	public BinaryFile createImage(File file) {
		throw new UnsupportedOperationException("NE executables (16-bit Windows, OS/2) are not supported: " + file);
	}
}
