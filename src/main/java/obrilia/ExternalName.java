/*
 * Holds a named entry that refers to an external name string. The value must be non-null, and
 * equality and hash code use only that value, so entries that differ only in name are equal.
 */
package obrilia;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class ExternalName extends ProgramEntry {

    private final String value;

    public ExternalName(String name, @Nonnull String value) {
        super(name);
        this.value = Objects.requireNonNull(value);
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ExternalName that = (ExternalName) o;

        if (!value.equals(that.value)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
