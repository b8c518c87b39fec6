/*
 * Holds one in-memory file's bytes and the time this object was created.
 */
package obrilia;

class MemoryFile {

	byte[] data;
	final long lastModified = System.currentTimeMillis();
}
