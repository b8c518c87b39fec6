package obrilia;

import javax.annotation.Nullable;

/**
 * A user input of two names, such as a register and the name it gets in the output.
 */
public final class StringPair extends ProgramEntry {

    private final String first;
    private final String second;

    public StringPair(@Nullable String comment, String first, String second) {
        super(comment);
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }
}
