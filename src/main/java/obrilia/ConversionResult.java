/*
 * Pairs a ConversionKind with its replacement expression; the one-argument constructor leaves the
 * replacement null.
 */
package obrilia;

/**
 * Multiply by inverse detection
 */
class ConversionResult {

    final ConversionKind kind;
    final Expression2 replacement;

    ConversionResult(ConversionKind kind, Expression2 replacement) {
        this.kind = kind;
        this.replacement = replacement;
    }

    public ConversionResult(ConversionKind kind) {
        this(kind, null);
    }
}
