/*
 * Models a memory layout of a given byte size, with its fields kept sorted by offset from
 * construction on. Lookups find a field that starts at or covers an offset, or test whether a new
 * field overlaps one. When the stated size is 0, the size is worked out from the fields.
 * substitute rebuilds the layout with every field type remapped, and containsType walks the field
 * types for a nested occurrence. Equality combines the name from NamedType with size and field
 * list.
 */
package obrilia;

import java.util.Comparator;

import javax.annotation.Nullable;

/**
 * A memory layout made of fields at offsets.
 */
public final class MemoryType extends NamedType {

    private static final Log LOG = Log.get(MemoryType.class);

    private final int size;

    /**
     * Shared with the caller, not copied: sortFields reorders this same FieldList in place.
     */
    private final FieldList fields;

    public MemoryType(int size, FieldList fields) {
        this.size = size;

        this.fields = fields;

        sortFields();
    }

    public MemoryType(int size, FieldList fields, String name) {
        this(size, fields);
        setName(name);
    }

    public MemoryType(int size, String name, StructField... fields) {
        this(size, toFieldList(fields));
        setName(name);
    }

    public MemoryType(int size, StructField... fields) {
        this(size, toFieldList(fields));
    }

    public void sortFields() {
        // Subtracting offsets gives ascending order: offsets 8, 0, 4 become 0, 4, 8.
        fields.sort((Comparator<StructField>) (a, b) -> a.getOffset() - b.getOffset());
    }

    public FieldList getFields() {
        return fields;
    }

    public int getSize() {
        return size;
    }

    @Override
    protected boolean containsType(OriginType type, TypeLookup lookup) {
        for (int i = 0; i < fields.size(); i++) {
            StructField field = fields.get(i);

            if (field.getType().contains(type, lookup)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MemoryType)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        MemoryType other = (MemoryType) o;

        if (size != other.size) {
            return false;
        }
        if (!fields.equals(other.fields)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 29 * result + size;
        result = 29 * result + fields.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "mem(size=" + size + ", name=" + getName() + ", " + fields + ')';
    }

    @Override
    public OriginType substitute(TypeRemapper remapper) {
        FieldList newFields = new FieldList();
        for (int i = 0; i < fields.size(); i++) {
            newFields.add(fields.get(i).remap(remapper));
        }
        // The new layout carries no name, since only the size and the remapped fields are passed.
        return new MemoryType(size, newFields);
    }

    @Override
    public int sizeOf(TypeLookup lookup) {
        // A size of 0 falls back to the end of the furthest field. Fields at 0 of size 4 and at 4
        // of size 8 give max(4, 12) = 12; with no fields the result is -1.
        if (size != 0) {
            return size;
        }

        int end = -1;
        for (int i = 0; i < fields.size(); i++) {
            StructField field = fields.get(i);
            end = Math.max(end, field.getOffset() + field.getType().sizeOf(lookup));
        }
        return end;
    }

    /**
     * True if the given field shares any byte with one of these fields.
     */
    public boolean conflictsWith(StructField other, TypeLookup lookup) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).overlaps(other, lookup)) {
                return true;
            }
        }

        return false;
    }

    @Nullable
    public StructField findFieldAtOffset(int offset) {
        for (int i = 0; i < fields.size(); i++) {
            StructField field = fields.get(i);
            if (field.getOffset() == offset) {
                return field;
            }
        }

        return null;
    }

    @Nullable
    public StructField findFieldCovering(int offset, TypeLookup lookup) {
        for (int i = 0; i < fields.size(); i++) {
            StructField field = fields.get(i);
            // The range is half-open: a field at 4 of size 4 covers offsets 4 to 7, not 8.
            if (field.getOffset() <= offset && offset < field.getEnd(lookup)) {
                return field;
            }
        }

        return null;
    }

    public boolean hasTypeAt(OriginType type, int offset) {
        StructField field = findFieldAtOffset(offset);
        // Uses equivalence, not equality, so a field whose int type has the same size but UNDEF
        // signedness still matches.
        return field != null && TypeUtils.isEquivalent(type, field.getType());
    }

    private static FieldList toFieldList(StructField[] fields) {
        FieldList list = new FieldList();
        for (StructField field : fields) {
            list.add(field);
        }
        return list;
    }

}
