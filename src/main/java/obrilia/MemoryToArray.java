package obrilia;

/**
 * Turns count bytes at offset of the memory type with the given id into an array of elements
 * of elementSize bytes (info file section "mem2array": id,offset,elementSize,count).
 */
public final class MemoryToArray extends ProgramEntry {

	private final int id;
	private final int offset;
	private final int elementSize;
	private final int count;

	public MemoryToArray(String comment, int id, int offset, int elementSize, int count) {
		super(comment);
		this.id = id;
		this.offset = offset;
		this.elementSize = elementSize;
		this.count = count;
	}

	public Integer getId() {
		return id;
	}

	public int getOffset() {
		return offset;
	}

	public int getElementSize() {
		return elementSize;
	}

	public int getCount() {
		return count;
	}
}
