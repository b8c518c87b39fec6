/*
 * Collects highlights from a selected line, search occurrences and extra lines into a map from
 * zero-based line to a list of Highlight, and hands the whole map to the TextView. Each setter
 * replaces one source and rebuilds the map from scratch, so the other sources stay as they were
 * last set.
 */
package obrilia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HighlightManager {

    private final TextView target;

    private int selectedIndex = -1; // -1 means "none"
    private List occurrences = new ArrayList(); // [TextOccurrence]
    private Set extraLines = new HashSet(); // [line#] -- Shown using EXTRA_LINE

    public HighlightManager(final TextView target) {
        this.target = target;
    }

    public void setSelectedIndex(final int selectedIndex) {
        this.selectedIndex = selectedIndex;
        rebuild();
    }

    private void rebuild() {
        final Map highlights = buildHighlights();
        target.setHighlights(highlights);
    }

    /**
     * Within a line's list, entries appear in source order: the selected line first, then
     * occurrence spans, then the extra-line marker.
     */
    private Map buildHighlights() {
        final Map highlights = new HashMap();

        // Selected line
        if (selectedIndex != -1)
            addHighlight(highlights, selectedIndex, new Highlight(TextStyles.SELECTED_LINE));

        // Set occurrences
        for (Iterator iter = occurrences.iterator(); iter.hasNext();) {
            final TextOccurrence occurrence = (TextOccurrence) iter.next();
            // A selected occurrence uses SELECTED_OCCURRENCE; every other occurrence uses
            // OCCURRENCE.
            final ColorPair occurrenceStyle =
                    occurrence.isSelected() ? TextStyles.SELECTED_OCCURRENCE : TextStyles.OCCURRENCE;
            for (Iterator iter2 = occurrence.getRegions().iterator(); iter2.hasNext();) {
                final TextRegion region = (TextRegion) iter2.next();
                addHighlight(highlights,
                        region.getLine(),
                        new Highlight(occurrenceStyle, region.getStartPos(), region.getSize()));
            }
        }

        // Extra lines -- they are 1-based
        for (Iterator iter = extraLines.iterator(); iter.hasNext();) {
            final int extraLine = ((Integer) iter.next()).intValue();
            addHighlight(highlights, extraLine - 1, new Highlight(TextStyles.EXTRA_LINE));
        }

        return highlights;
    }

    /**
     * Keys are boxed Integers; a line's list is created when its first highlight arrives.
     */
    private void addHighlight(final Map highlights, final int line, final Highlight h) {
        if (!highlights.containsKey(line))
            highlights.put(line, new ArrayList());
        ((List) highlights.get(line)).add(h);
    }

    public void setOccurrences(final List occurrences) {
        // Stored by reference, so later edits to the list show up only after the next rebuild.
        this.occurrences = occurrences;
        rebuild();
    }


    public void setExtraLines(final Set extra) {
        this.extraLines = extra;
        rebuild();
    }

}
