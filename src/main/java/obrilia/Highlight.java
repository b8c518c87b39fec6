/*
 * Immutable style plus either a character span on one line or a whole-line marker;
 * HighlightManager files each one under a line number.
 */
package obrilia;

/**
 * Defines a highlight
 */
public class Highlight {
    private final ColorPair style;
    private final int start;
    private final int length;
    private final boolean wholeLine;

    public Highlight(final ColorPair color) {
        // Whole-line highlights carry start -1 and length 0, since no span applies to them.
        this(color, -1, 0, true);
    }

    public Highlight(final ColorPair color, final int start, final int size) {
        this(color, start, size, false);
    }

    public Highlight(final ColorPair style, final int start, final int length, final boolean wholeLine) {
        this.style = style;
        this.start = start;
        this.length = length;
        this.wholeLine = wholeLine;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public ColorPair getStyle() {
        return style;
    }

    public boolean isWholeLine() {
        return wholeLine;
    }
}
