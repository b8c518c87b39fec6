/*
 * Keeps named files in a HashMap. openOutput replaces any existing entry at once with an empty
 * MemoryFile, whose bytes are set only when its stream is closed.
 */
package obrilia;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/** A class for accessing files */
public class MemoryFileSystem implements FileStore {

	private final Map<String, MemoryFile> files = new HashMap<>();

	@Override
	public InputStream openInput(String filename) {
		// openInput, delete and length all go through checkExists, so an unknown name throws a
		// RuntimeException.
		checkExists(filename);
		return new ByteArrayInputStream(files.get(filename).data);
	}

	@Override
	public OutputStream openOutput(String filename) {
		MemoryFile file = new MemoryFile();
		files.put(filename, file);

		return new MemoryOutputStream(this, file);
	}

	@Override
	public void delete(String filename) {
		checkExists(filename);
		files.remove(filename);
	}

	@Override
	public boolean exists(String filename) {
		return files.containsKey(filename);
	}

	@Override
	public long length(String filename) {
		checkExists(filename);
		return files.get(filename).lastModified;
	}

	private void checkExists(String filename) {
		if (!exists(filename)) {
			throw new RuntimeException("File "+ filename +" does not exists.");
		}
	}
}
