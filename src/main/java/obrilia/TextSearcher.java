package obrilia;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Finds all occurrences of a string across a list of TextIndex items.
 */
public class TextSearcher {

    private final List items; // [TextIndex]

    public TextSearcher(final List items) {
        this.items = items;
    }

    /**
     * @param search 'search' is not expected to be empty. It returns an empty list in such of case.
     * @return a list of [TextOccurrence]
     */
    public List search(final String search, final boolean caseSensitive) {
        final List occurrences = new ArrayList();

        // An empty search would match at every position forever, so it is skipped and an empty
        // list is returned.
        if (!search.isEmpty()) {
            final String preparedSearch = normalize(caseSensitive, search);
            for (Iterator iter = items.iterator(); iter.hasNext();) {
                final TextIndex item = (TextIndex) iter.next();
                // Lower-casing is assumed to keep the text length, so match indexes still line up
                // with positions in the index.
                final String text = normalize(caseSensitive, item.getText());

                // Find items in current TextIndex
                int offset = 0;
                while (true) {
                    final int index = text.indexOf(preparedSearch, offset);
                    if (index == -1)
                        break;

                    // Create occurrence
                    final TextOccurrence occurrence = item.regionAt(index, preparedSearch.length());
                    occurrences.add(occurrence);

                    // Jumping past the match means overlapping matches are not reported: "aa" in
                    // "aaa" gives one match, at 0.
                    offset = index + preparedSearch.length();
                }
            }
        }

        // Order
        final TreeSet ordered = new TreeSet(occurrences);

        return new ArrayList(ordered);
    }

    private String normalize(final boolean caseSensitive, final String search) {
        // Lower-case unless the search is case sensitive
        return caseSensitive ? search : search.toLowerCase();
    }
}
