/*
 * Immutable set of three printing flags read by ExpressionWriter; the presets are DEFAULT with all
 * flags off, VERBOSE showing types, and C_STYLE_OPTIONS enabling C-like output.
 */
package obrilia;

public class PrintOptions {
    public static final PrintOptions DEFAULT = new PrintOptions(
            false, false, false);
    public static final PrintOptions VERBOSE = new PrintOptions(
            false, true, false);
    public static final PrintOptions C_STYLE_OPTIONS = new PrintOptions(true, false, false);

    public final boolean cStyle;
    public final boolean showTypes;
    public final boolean showAddresses;

    public PrintOptions(boolean cStyle, boolean showTypes, boolean showAddresses) {
        super();
        this.cStyle = cStyle;
        this.showTypes = showTypes;
        this.showAddresses = showAddresses;
    }
}
