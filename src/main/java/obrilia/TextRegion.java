/*
 * Immutable span of size characters starting at startPos on a line, with value equality and an
 * ordering by position that is used to sort occurrences.
 */
package obrilia;

import com.google.common.primitives.Ints;

public class TextRegion implements Comparable {
    private final int line;
    private final int startPos;
    private final int size;

    public TextRegion(final int line, final int startPos, final int size) {
        this.line = line;
        this.startPos = startPos;
        this.size = size;
    }

    public int getLine() {
        return line;
    }

    public int getStartPos() {
        return startPos;
    }

    public int getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "TextRegion{" +
                "line=" + line +
                ", startPos=" + startPos +
                ", size=" + size +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final TextRegion that = (TextRegion) o;

        return line == that.line && size == that.size && startPos == that.startPos;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal regions hash alike.
        int result = line;
        result = 31 * result + startPos;
        result = 31 * result + size;
        return result;
    }

    /**
     * Orders by line, then start position, then size. Example: (2,5,3) against (2,7,1) ties on
     * line, and startPos then gives a negative result.
     */
    public int compareWith(final TextRegion that) {
        int c = Ints.compare(line, that.line);
        if (c != 0)
            return c;

        c = Ints.compare(startPos, that.startPos);
        if (c != 0)
            return c;

        c = Ints.compare(size, that.size);
        if (c != 0)
            return c;

        return 0;
    }

    /**
     * Throws ClassCastException for anything other than a TextRegion.
     */
    @Override
    public int compareTo(final Object o) {
        return compareWith((TextRegion) o);
    }
}
