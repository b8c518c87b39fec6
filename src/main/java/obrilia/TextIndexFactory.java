/*
 * Builds a TextIndex with one part per row, either the whole row or only the slice that a
 * RangeFinder picks.
 */
package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TextIndexFactory {

    private TextIndexFactory() {
    }

    public static TextIndex createIndex(final List rows) {
        final List parts = new ArrayList();
        for (Iterator iter = rows.iterator(); iter.hasNext();) {
            final TextRow row = (TextRow) iter.next();
            parts.add(row.getPart());
        }
        return new TextIndex(parts);
    }

    /**
     * Excluded rows still add an empty part, which keeps the part index equal to the row index.
     */
    public static TextIndex createFilteredIndex(final List rows, final RangeFinder finder) {
        final List parts = new ArrayList();
        for (Iterator iter = rows.iterator(); iter.hasNext();) {
            final TextRow row = (TextRow) iter.next();

            // Find range
            final Range2 range = finder.findRange(row);

            // TextPart
            final TextPart part;
            if (range != null) {
                // Found
                final String text = row.getPart().getText().substring(range.start, range.start + range.length);
                // The offset is range.start, so the part's positions map back to columns of the
                // full row. Example: range start 4, length 3 on 'abcdefghij' gives 'efg' with
                // offset 4.
                part = new TextPart(text, range.start);
            } else {
                // Excluded
                part = new TextPart("", 0);
            }

            parts.add(part);
        }
        return new TextIndex(parts);
    }
}
