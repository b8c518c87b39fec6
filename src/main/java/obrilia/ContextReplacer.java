package obrilia;

/**
 * Replaces an expression of a statement or jump, knowing where in it the expression stands.
 */
public interface ContextReplacer {
	/**
	 * @return the replacement, or the same object when nothing changes
	 */
	Expression2 replace(Expression2 expr, UsageContext context);
}
