/*
 * Names files by string within a store and lets callers open, delete, test and size them.
 */
package obrilia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileStore
{
	InputStream openInput(String name);

	OutputStream openOutput(String name);

	void delete(String name);

	boolean exists(String name);

	long length(String name);

	/**
	 * Skips to beginOffset and reads once into a buffer of length bytes. A length beyond int range
	 * makes toIntExact throw ArithmeticException, and any IOException is rethrown wrapped in a
	 * RuntimeException.
	 */
	default byte[] readRange(String name, long beginOffset, long length)
	{
		try (InputStream in = openInput(name)) {
			long skipped = in.skip(beginOffset);
			assert skipped == beginOffset;
			final int len = Math.toIntExact(length);
			final byte[] buf = new byte[len];
			final int readLen = in.read(buf);
			assert readLen == length;
			return buf;
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
}
