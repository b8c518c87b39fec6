package obrilia;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Hook registered for a builtin function.
 */
public interface BlockExpander {
    /**
     * Tries to expand a call of the builtin, given its arguments, into a plain expression.
     * Returns null if the expression can not be expanded.
     */
    @Nullable
    Expression2 expand(List<Expression2> arguments, Expression2 t);
}
