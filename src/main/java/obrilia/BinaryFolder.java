package obrilia;

import javax.annotation.Nullable;

/**
 * Decides what an expression becomes when a replacement is found for it: given the original and
 * its replacement, returns the expression to use, or null to keep the original.
 */
public abstract class BinaryFolder {
	@Nullable
	public abstract Expression2 fold(Expression2 original, Expression2 replacement);
}
