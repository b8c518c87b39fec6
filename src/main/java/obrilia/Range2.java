/*
 * Immutable text slice; with assertions enabled, it requires start >= 0 and length > 0.
 */
package obrilia;

public class Range2 {
    public final int start;
    public final int length;

    public Range2(final int start, final int length) {
        assert start >= 0;
        assert length > 0;
        this.start = start;
        this.length = length;
    }
}
