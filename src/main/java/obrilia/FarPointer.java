/*
 * Holds a segment and offset pair, printed by InstructionFormatter as segment:offset.
 */
package obrilia;

public class FarPointer {
	final long offset;
	final long segment;

	public FarPointer(long offset, long segment) {
		this.offset = offset;
		this.segment = segment;
	}
}
