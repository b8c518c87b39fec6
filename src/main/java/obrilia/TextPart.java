package obrilia;

/**
 * Text searched in place of one row: the row's text, or the piece of it a RangeFinder keeps, with
 * the column in the row where that piece starts.
 */
public class TextPart {
    private final String text;
    private final int offset;

    public TextPart(final String text, final int offset) {
        this.text = text;
        this.offset = offset;
    }

    public String getText() {
        return text;
    }

    public int getOffset() {
        return offset;
    }
}
