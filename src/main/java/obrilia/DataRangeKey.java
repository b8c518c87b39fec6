package obrilia;

import javax.annotation.Nullable;

/**
 * A range of read-only data, from start up to end, end excluded.
 */
public final class DataRangeKey extends DataRange {

    public DataRangeKey(@Nullable String comment, CodeAddress start, CodeAddress end) {
        super(comment, start, end);
    }
}
