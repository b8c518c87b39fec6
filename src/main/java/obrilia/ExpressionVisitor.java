package obrilia;

/**
 * A rewriter written as a visit of each expression it is handed.
 */
public abstract class ExpressionVisitor implements Rewriter {
	public abstract Expression2 visitExpression2(Expression2 expression);

	@Override
	public Expression2 replace(Expression2 expr) {
		return visitExpression2(expr);
	}
}
