package obrilia;

/**
 * A place where a variable is read or written: a statement or a jump of a block.
 */
public abstract class Occurrence {
	public final int blockId;

	protected Occurrence(int blockId) {
		this.blockId = blockId;
	}

	/** True where a PHI reads the variable, false for any other statement or a jump condition. */
	public abstract boolean isExpression();

	/**
	 * Hands the expressions at this place to the replacer.
	 * @return whether something was replaced
	 */
	public abstract boolean matches(ContextReplacer replacer);
}
