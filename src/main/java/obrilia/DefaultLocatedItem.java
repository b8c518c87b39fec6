package obrilia;

import javax.annotation.Nullable;

/**
 * A proposed signature: used for a function in place of its own signature until the user sets one.
 */
public class DefaultLocatedItem extends LocatedItem {

    public DefaultLocatedItem(@Nullable String name, FunctionType location) {
        super(name, location);
    }
}
