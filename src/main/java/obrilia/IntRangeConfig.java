/*
 * Holds a commented pair of int bounds, with no accessors.
 */
package obrilia;

public final class IntRangeConfig extends ProgramEntry {
	private final int start;
	private final int end;

	public IntRangeConfig(String comment, int start, int end) {
		super(comment);
		this.start = start;
		this.end = end;
	}
}
