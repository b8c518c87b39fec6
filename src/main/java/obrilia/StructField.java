/*
 * Places a type at a byte offset inside a memory layout, with an optional name that is set at most
 * once. Equality and hashing use only offset and type, so fields that differ only by name compare
 * equal. getEnd and overlaps take a TypeLookup because sizing a type may need one.
 */
package obrilia;

public final class StructField {

    private final int offset;

    private final OriginType type;

    private String name;

    public StructField(int offset, OriginType type) {
        this.offset = offset;
        this.type = type;

        // A void field is refused at once, since VoidType.sizeOf throws.
        if (type instanceof VoidType) {
            throw new AssertionError();
        }
    }

    public StructField(int offset, OriginType type, String name) {
        this(offset, type);
        setName(name);
    }

    public int getOffset() {
        return offset;
    }

    public OriginType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        assert name != null : "Missing name";
        assert this.name == null : "Name already set";
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StructField)) {
            return false;
        }

        StructField other = (StructField) o;

        if (offset != other.offset) {
            return false;
        }
        if (!type.equals(other.type)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return 29 * offset + type.hashCode();
    }

    @Override
    public String toString() {
        return String.format("%d:%s:%s", offset, type, name);
    }

    public int getEnd(TypeLookup lookup) {
        int size = type.sizeOf(lookup);
        // UnknownType reports size 0, which would make an empty field; the assertion rejects it.
        assert size > 0;
        return offset + size;
    }

    public boolean overlaps(StructField other, TypeLookup lookup) {
        int start = offset;
        int end = getEnd(lookup);
        int otherStart = other.offset;
        int otherEnd = other.getEnd(lookup);

        // The field that starts first must reach past the other's start: fields 0..4 and 4..8 do
        // not overlap, while 0..5 and 4..8 do.
        if (start < otherStart) {
            return end > otherStart;
        } else {
            return otherEnd > start;
        }
    }

    public StructField remap(TypeRemapper remapper) {
        // Copies the name directly rather than through setName, so a null name carries over
        // without tripping its assertion.
        StructField copy = new StructField(offset, remapper.remap(type));
        copy.name = name;
        return copy;
    }

}
