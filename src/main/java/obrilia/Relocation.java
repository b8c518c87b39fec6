/*
 * Relocation entry whose offset alone decides equality, hash code and ordering, so two entries
 * with the same offset but different kinds are equal and sort together.
 */
package obrilia;

public class Relocation implements Comparable {
	public final int offset;
	public final OperandSize kind;
	public Relocation(int offset, OperandSize kind){
		this.offset = offset;
		this.kind = kind;
	}
	public int compareOffset(Relocation r2){
		return this.offset - r2.offset;
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Relocation that = (Relocation) o;
		return offset == that.offset;
	}
	@Override
	public int hashCode() {
		return offset;
	}
	@Override
	public int compareTo(Object o) {
		// Casts without checking, so comparing against a non-Relocation throws ClassCastException.
		return compareOffset((Relocation)o);
	}
}
