package obrilia;

import javax.annotation.Nullable;

/**
 * A range of data inside a code section, from start up to end, end excluded; equal when both ends
 * are.
 */
public class DataRange extends ProgramEntry {

    private final CodeAddress start;
    private final CodeAddress end;
    private final Range range;

    public DataRange(@Nullable String comment, CodeAddress start, CodeAddress end) {
        super(comment);
        this.start = start;
        this.end = end;
        this.range = new Range(start.address, end.address - start.address);
    }

    public CodeAddress getStart() {
        return start;
    }

    public Range getRange() {
        return range;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DataRange that = (DataRange) o;
        return start.equals(that.start) && end.equals(that.end);
    }

    @Override
    public int hashCode() {
        return 31 * start.hashCode() + end.hashCode();
    }

    @Override
    public String toString() {
        return "0x" + start.addressHex() + "-0x" + end.addressHex();
    }
}
