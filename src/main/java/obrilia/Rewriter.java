package obrilia;

/**
 * Rewrites one expression; returns the expression itself when it stays unchanged.
 */
public interface Rewriter {
	Expression2 replace(Expression2 expr);
}
