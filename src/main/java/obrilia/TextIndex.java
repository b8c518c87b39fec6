package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Helps finding a search in TextRows
 */
public class TextIndex {
    private static final Log LOG = Log.get(TextIndex.class);
    private static final boolean DEBUG = false;

    private final List parts; // [TextPart]
    private final String text;

    // Lookup cache
    private final List offsets; // [int] -- offset within 'text' where each item in 'parts' start

    public TextIndex(final List parts) {
        this.parts = parts;

        // Build metadata
        offsets = new ArrayList();
        final StringBuilder allText = new StringBuilder();
        for (Iterator iter = this.parts.iterator(); iter.hasNext();) {
            final TextPart part = (TextPart) iter.next();
            // Example: parts "ab", "", "cde" give offsets 0, 2, 2 and text "abcde".
            offsets.add(Integer.valueOf(allText.length()));
            allText.append(part.getText());
        }
        text = allText.toString();
    }

    public String getText() {
        return text;
    }

    /**
     * Splits a match at position..position+size into one region per part it covers. Regions hold
     * the part index as the line and startPos plus part.getOffset(), so filtered parts map back to
     * columns in the source row.
     */
    public TextOccurrence regionAt(final int position, final int size) {
        final List regions = new ArrayList();
        int remaining = size;
        int bufferPos = position;

        while (remaining > 0) {
            final int partI = findPartIndex(bufferPos);
            final TextPart part = (TextPart) parts.get(partI);

            // Start position, taking offset into consideration
            final int startPos = bufferPos - ((Integer) offsets.get(partI)).intValue();

            // Figure out available length
            final int availableSize = part.getText().length() - startPos;

            // Figure out size
            final int foundSize = Math.min(remaining, availableSize);
            // A part with nothing left from this position means the offsets and text are out of
            // step.
            if (foundSize <= 0)
                throw new RuntimeException();

            // Store results
            regions.add(new TextRegion(partI, startPos + part.getOffset(), foundSize));

            // Prepare next iteration
            remaining -= foundSize;
            bufferPos += foundSize;
        }

        return new TextOccurrence(regions);
    }

    /**
     * Returns the first non-empty part that holds position; throws if position is outside the
     * text.
     */
    private int findPartIndex(final int position) {
        // Assumption
        if (position < 0 || position >= text.length())
            throw new RuntimeException();

        // Find offset where insertion should have happened, then adjust
        int partI = Collections.binarySearch(offsets, Integer.valueOf(position));
        // When no offset equals the position, binarySearch returns -(insertion point) - 1;
        // stepping back one gives the part that started before it.
        if (partI < 0) {
            partI = -partI - 1;
            partI = partI - 1; // We want the element before the discovered index!
        }

        // Make sure we're not off into the neighbor part
        if (((Integer) offsets.get(partI)).intValue() > position)
            throw new RuntimeException();

        // Open question if we favor next part (unless we're the last) or current one when new partI's offset is equal to offset
        if (partI < offsets.size() - 1 && position > ((Integer) offsets.get(partI + 1)).intValue())
            throw new RuntimeException();

        // Before returning we look for the first part with content. Normally this is the one
        // we found, but possibly it's not our case as some 'parts' might be empty (e.g.
        // as a result of filtering)
        while (((TextPart) parts.get(partI)).getText().isEmpty() && partI < parts.size() - 1)
            partI += 1;

        return partI;
    }
}
