package obrilia;

import javax.annotation.Nullable;

/**
 * The signature of a function, stored at the function's address or as an alias; the name is the
 * entry's comment.
 */
public class LocatedItem extends ProgramEntry {

    private final FunctionType location;

    public LocatedItem(@Nullable String name, FunctionType location) {
        super(name);
        this.location = location;
    }

    public FunctionType getLocation() {
        return location;
    }
}
