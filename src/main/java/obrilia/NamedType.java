/*
 * Adds an optional name, set once, to a type. Equality and hashing use only that name, so
 * subclasses combine it with their own fields through super.equals and super.hashCode.
 */
package obrilia;

public abstract class NamedType extends OriginType {

    private String name;

    public final String getName() {
        return name;
    }

    /**
     * setName asserts a non-null name, while initName accepts null; both require that no name is
     * set yet.
     */
    public final void setName(String name) {
        assert this.name == null;
        assert name != null;
        this.name = name;
    }

    protected final void initName(String name) {
        assert this.name == null;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NamedType)) {
            return false;
        }

        NamedType other = (NamedType) o;

        if (name != null ? !name.equals(other.name) : other.name != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = 0;
        result = 29 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

}
