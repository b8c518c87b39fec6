package obrilia;

import javax.annotation.Nullable;

public interface RangeFinder {
    /**
     * Create a range for the text found in a row
     *
     * @return a range, or null if the row needs to be excluded
     */
    @Nullable
    Range2 findRange(TextRow row);
}
