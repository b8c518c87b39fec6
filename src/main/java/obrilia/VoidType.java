/*
 * Represents void: any VoidType equals another, it contains nothing, and substitution keeps it.
 * Asking its size throws, which is why StructField refuses a void field.
 */
package obrilia;

public final class VoidType extends OriginType {

    @Override
    public String toString() {
        return "void";
    }

    @Override
    public OriginType substitute(TypeRemapper remapper) {
        return this;
    }

    @Override
    public int sizeOf(TypeLookup lookup) {
        throw new RuntimeException("void has no size");
    }

    @Override
    public int hashCode() {
        return 1234;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VoidType;
    }

    @Override
    protected boolean containsType(OriginType type, TypeLookup lookup) {
        return false;
    }

}
