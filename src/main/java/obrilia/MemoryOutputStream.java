/*
 * Buffers the written bytes and, on close, stores them as its MemoryFile's data, so that openInput
 * can return them.
 */
package obrilia;

import java.io.ByteArrayOutputStream;

import lombok.SneakyThrows;

class MemoryOutputStream extends ByteArrayOutputStream {

	final MemoryFile file;
	final MemoryFileSystem fileSystem;

	MemoryOutputStream(MemoryFileSystem fileSystem, MemoryFile file) {
		this.fileSystem = fileSystem;
		this.file = file;
	}

	@Override
	@SneakyThrows
	public void close() {
		super.close();
		file.data = toByteArray();
	}
}
