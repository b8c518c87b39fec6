package obrilia;

/**
 * A user's name for the type with id offset (info file section "name-type").
 */
public final class OffsetName extends ProgramEntry {

	private final int offset;
	private final String typeName;

	public OffsetName(String comment, int offset, String typeName) {
		super(comment);
		this.offset = offset;
		this.typeName = typeName;
	}

	public Integer getOffset() {
		return offset;
	}

	/**
	 * The type's new name, not the comment.
	 */
	@Override
	public String getName() {
		return typeName;
	}
}
