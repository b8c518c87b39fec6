/*
 * Holds the index, width and count of a field layout, and width times count must total 8 (which
 * sets isEightBit) or 16.
 */
package obrilia;

public class BitLayout {
	public final int index;
	public final int width;
	public final int count;
	public final boolean isEightBit;

	public BitLayout(int index, int width, int count) {
		this.index = index;
		this.width = width;
		this.count = count;

		this.isEightBit = (width * count) == 8;
		assert(isEightBit || (width * count) == 16);
	}
}
