package obrilia;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Hook registered for a builtin function.
 */
public interface BlockExpander {
    /**
     * Tries to expand an expression into a sequence of blocks.
     * Returns null if the expression can not be expanded.
     */
    @Nullable
    Expression2 expand(List<Block> blocks, Expression2 t);
}
