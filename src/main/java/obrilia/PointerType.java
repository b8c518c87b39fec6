/*
 * Wraps a pointee type as a pointer. Equality and hashing follow the pointee, so two pointers to
 * equal types are equal.
 */
package obrilia;

public final class PointerType extends OriginType {

    private final OriginType pointee;

    public PointerType(OriginType pointee) {
        this.pointee = pointee;
    }

    public OriginType getPointee() {
        return pointee;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PointerType)) {
            return false;
        }

        PointerType other = (PointerType) o;

        if (!pointee.equals(other.pointee)) {
            return false;
        }

        return true;
    }

    @Override
    protected boolean containsType(OriginType type, TypeLookup lookup) {
        return pointee.contains(type, lookup);
    }

    @Override
    public int hashCode() {
        return pointee.hashCode();
    }

    @Override
    public String toString() {
        return "ptr(" + pointee + ')';
    }

    @Override
    public OriginType substitute(TypeRemapper remapper) {
        // Remaps the pointee rather than this pointer, and wraps the result in a new pointer.
        return new PointerType(remapper.remap(pointee));
    }

    @Override
    public int sizeOf(TypeLookup lookup) {
        // Every pointer takes the default expression size, whatever it points to, so the lookup is
        // not used.
        return Expression2.getDefaultSize();
    }

}
