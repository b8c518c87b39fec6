package obrilia;

/**
 * A function whose array size is unknown (info file "unknown:func_name,arraytype"): the result or
 * parameter index that holds the array.
 */
public final class LabeledInt extends ProgramEntry {

	private final String function;
	private final int index;

	public LabeledInt(String comment, String function, int index) {
		super(comment);
		this.function = function;
		this.index = index;
	}
}
