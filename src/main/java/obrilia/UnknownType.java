/*
 * Represents a type not yet known: it hashes to 0, contains no other type, and remapping returns
 * it unchanged.
 */
package obrilia;

public final class UnknownType extends OriginType {

    private static final Log LOG = Log.get(UnknownType.class);

    @Override
    public String toString() {
        return "unknown";
    }

    @Override
    public OriginType substitute(TypeRemapper remapper) {
        return this;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // All unknown types are equal to one another.
        return o instanceof UnknownType;
    }

    @Override
    protected boolean containsType(OriginType type, TypeLookup lookup) {
        return false;
    }

    @Override
    public int sizeOf(TypeLookup lookup) {
        // Logs a warning and reports size 0 rather than throwing.
        LOG.warn("unknown dtype has no size");
        return 0;
    }

}
