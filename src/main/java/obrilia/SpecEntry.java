/*
 * Holder pairing an index with a CodeAddress and a Range in public final fields.
 */
package obrilia;

public class SpecEntry {
	public final int index;
	public final CodeAddress type;
	public final Range range;

	public SpecEntry(int index, CodeAddress type, Range range) {
		this.index = index;
		this.type = type;
		this.range = range;
	}
}
