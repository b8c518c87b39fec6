/*
 * Immutable display attributes for a TextSpan: colors, bold, and whether the span may show a
 * selection. TextSpan reads selectable to decide whether its selected state replaces these colors.
 */
package obrilia;

import java.awt.Color;

public class SpanStyle {
    private final Color foreground;
    private final Color background;
    private final boolean bold;
    /**
     * When false, TextSpan ignores selection and always uses the colors held here.
     */
    private final boolean selectable;

    public SpanStyle(
            final Color foreground, final Color background,
            final boolean bold,
            final boolean selectable) {
        this.foreground = foreground;
        this.background = background;
        this.bold = bold;
        this.selectable = selectable;
    }

    public Color getForeground() {
        return foreground;
    }

    public Color getBackground() {
        return background;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public String toString() {
        return "Style{" +
                "foreground=" + foreground +
                ", background=" + background +
                ", bold=" + bold +
                ", selectable=" + selectable +
                '}';
    }
}
