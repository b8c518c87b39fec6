package obrilia;

import javax.annotation.Nullable;

/**
 * An entry of the program data with an optional name.
 */
public abstract class ProgramEntry {

    private final String name;

    /**
     * The name may be null, e.g. for unnamed located items.
     */
    protected ProgramEntry(@Nullable String name) {
        this.name = name;
    }

    public @Nullable String getName() {
        return name;
    }
}
