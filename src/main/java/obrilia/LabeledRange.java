package obrilia;

import javax.annotation.Nullable;

/**
 * A range of addresses, both ends included, that belongs to a library with this label.
 */
public final class LabeledRange extends ProgramEntry {

    private final CodeAddress start;
    private final CodeAddress end;
    private final String label;

    public LabeledRange(@Nullable String comment, CodeAddress start, CodeAddress end, String label) {
        super(comment);
        this.start = start;
        this.end = end;
        this.label = label;
    }

    public CodeAddress getStart() {
        return start;
    }

    public CodeAddress getEnd() {
        return end;
    }

    public String getLabel() {
        return label;
    }
}
