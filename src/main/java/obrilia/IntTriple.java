package obrilia;

/**
 * Three numbers of an info file entry; "mem2mem" gives the memory type id, the offset and the size
 * of the range that becomes a nested memory type.
 */
public final class IntTriple extends ProgramEntry {

	private final int first;
	private final int second;
	private final int third;

	public IntTriple(String comment, int first, int second, int third) {
		super(comment);
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public Integer getFirst() {
		return first;
	}

	public int getSecond() {
		return second;
	}

	public int getThird() {
		return third;
	}
}
