/*
 * Stores a commented start/end address pair and precomputes its span once; equality and hashing
 * use only the two addresses, so the comment is ignored.
 */
package obrilia;

public final class AddressRange extends ProgramEntry {
	private final CodeAddress start;
	private final CodeAddress end;
	private final Range span;

	public AddressRange(String comment, CodeAddress start, CodeAddress end) {
		super(comment);
		this.start = start;
		this.end = end;
		assert start.isPlain();
		assert end.isPlain();
		// Span length is end minus start: 0x100 and 0x180 give start 0x100 and length 0x80, and
		// equal addresses give length zero.
		span = new Range(start.address, end.address - start.address);
	}

	public Range getSpan() {
		return span;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AddressRange that = (AddressRange) o;

		if (end != null ? !end.equals(that.end) : that.end != null) return false;
		if (start != null ? !start.equals(that.start) : that.start != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = start != null ? start.hashCode() : 0;
		result = 31 * result + (end != null ? end.hashCode() : 0);
		return result;
	}
}
