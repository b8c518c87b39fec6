package obrilia;

/**
 * An expression that the type analysis gives a type to, kept under its type variable's id.
 */
public final class ExpressionEntry {

	public final Expression2 expression;

	public ExpressionEntry(Expression2 expression) {
		this.expression = expression;
	}
}
