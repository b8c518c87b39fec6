/*
 * Immutable foreground/background color pair, used as the style of a Highlight; the one-argument
 * constructor leaves the background null, so callers of getBackground must handle null.
 */
package obrilia;

import java.awt.Color;

import javax.annotation.Nullable;

public class ColorPair {
    private final Color background;
    private final Color foreground;

    public ColorPair(final Color foreground) {
        this(foreground, null);
    }

    public ColorPair(final Color foreground, @Nullable final Color background) {
        this.foreground = foreground;
        this.background = background;
    }

    public Color getForeground() {
        return foreground;
    }

    @Nullable
    public Color getBackground() {
        return background;
    }
}
