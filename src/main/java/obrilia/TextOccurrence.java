/*
 * One search match as an ordered list of TextRegion, possibly spanning several lines, plus a
 * mutable selected flag. Equality, hashing and ordering depend only on the regions, so a TreeSet
 * of occurrences drops duplicates regardless of selection.
 */
package obrilia;

import com.google.common.primitives.Ints;

import java.util.List;

public class TextOccurrence implements Comparable {
    /**
     * Ignored by equals, hashCode and compareTo; HighlightManager reads it to choose the style.
     */
    private boolean selected;
    private final List regions; // [TextRegion]

    public TextOccurrence(final List regions) {
        this.regions = regions;
    }

    public List getRegions() {
        return regions;
    }

    @Override
    public String toString() {
        return "TextOccurrence{" +
                "textRegions=" + regions +
                '}';
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final TextOccurrence that = (TextOccurrence) o;

        return regions != null ? regions.equals(that.regions) : that.regions == null;
    }

    @Override
    public int hashCode() {
        return regions != null ? regions.hashCode() : 0;
    }

    /**
     * Compares region by region; when one list is a prefix of the other, the shorter list sorts
     * first. Example: [(1,0,2)] sorts before [(1,0,2),(2,0,1)].
     */
    public int compareWith(final TextOccurrence that) {
        for (int i = 0; i < Math.min(regions.size(), that.regions.size()); i++) {
            final TextRegion t1 = (TextRegion) regions.get(i);
            final TextRegion t2 = (TextRegion) that.regions.get(i);
            final int c = t1.compareWith(t2);
            if (c != 0)
                return c;
        }

        final int c = Ints.compare(regions.size(), that.regions.size());
        if (c != 0)
            return c;

        return 0;
    }

    @Override
    public int compareTo(final Object o) {
        return compareWith((TextOccurrence) o);
    }
}
