package obrilia;

/**
 * One line of the asm text: where it starts in the text, its length with the line end, and its
 * text without trailing blanks.
 */
public final class SourceLine {
    public final int offset;
    public final int length;
    public final String text;

    public SourceLine(int offset, int length, String text) {
        this.offset = offset;
        this.length = length;
        this.text = text;
    }

    @Override
    public String toString() {
        return offset + "+" + length + ": " + text;
    }
}
