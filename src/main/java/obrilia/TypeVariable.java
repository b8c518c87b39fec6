/*
 * Stands for the type stored under an index, found through a TypeLookup. Equality and hashing use
 * the index alone. Size and containment resolve the variable first and ask the resolved type,
 * while substitute leaves the variable as it is.
 */
package obrilia;

public final class TypeVariable extends OriginType {

    private final int index;

    public TypeVariable(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TypeVariable)) {
            return false;
        }

        TypeVariable other = (TypeVariable) o;

        if (index != other.index) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean containsType(OriginType type, TypeLookup lookup) {
        return resolve(lookup).contains(type, lookup);
    }

    @Override
    public int hashCode() {
        return index;
    }

    @Override
    public String toString() {
        return "T" + index;
    }

    @Override
    public OriginType substitute(TypeRemapper remapper) {
        // Remapping leaves variables untouched, so the index survives substitution.
        return this;
    }

    @Override
    public int sizeOf(TypeLookup lookup) {
        assert lookup != null;
        return resolve(lookup).sizeOf(lookup);

    }

    public OriginType resolve(TypeLookup ctx) {
        OriginType resolved = ctx.lookup(index);
        // The lookup must know every index it is asked for.
        assert resolved != null;
        return resolved;
    }

}
