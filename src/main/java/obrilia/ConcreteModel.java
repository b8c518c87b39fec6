/*
 * Mutable description of a bit copy: numBits bits taken from bit srcPos of a source and placed at
 * bit destPos. It gives the source and destination ranges and the signed shift between them,
 * compares against given values, and checks whether either range ends within a given size.
 */
package obrilia;

public class ConcreteModel {
	public long numBits;
	public long srcPos;
	public long destPos;

	public ConcreteModel(int numBits, int srcPos, int destPos) {
		this.numBits = numBits;
		this.srcPos = srcPos;
		this.destPos = destPos;
	}

	public Range destRange() {
		return new Range(destPos, numBits);
	}

	public Range srcRange() {
		return new Range(srcPos, numBits);
	}

	/**
	 * Signed distance the bits move; e.g. srcPos 8 and destPos 0 give -8.
	 */
	public long shift() {
		return destPos - srcPos;
	}

	@Override
	public String toString() {
		return "ConcreteModel{" +
			 "numBits=" + numBits +
			 ", srcPos=" + srcPos +
			 ", destPos=" + destPos +
			 '}';
	}

	public boolean matches(int numBits, int srcPos, int destPos) {
		return this.numBits == numBits && this.srcPos == srcPos && this.destPos == destPos;
	}

	public boolean fitsSource(int size) {
		return srcPos + numBits <= size;
	}

	public boolean fitsDest(int size) {
		return destPos + numBits <= size;
	}
}
