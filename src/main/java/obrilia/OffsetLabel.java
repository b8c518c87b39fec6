package obrilia;

/**
 * A user's label for one element of a type: the field, parameter or union entry at position
 * size of the type with id offset (info file section "name-element").
 */
public final class OffsetLabel extends ProgramEntry {

	private final int offset;
	private final int size;
	private final String label;

	public OffsetLabel(String comment, int offset, int size, String label) {
		super(comment);
		this.offset = offset;
		this.size = size;
		this.label = label;
	}

	public Integer getOffset() {
		return offset;
	}

	public int getSize() {
		return size;
	}

	public String getLabel() {
		return label;
	}
}
