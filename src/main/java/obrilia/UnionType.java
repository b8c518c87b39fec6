/*
 * Models a union of typed entries, kept sorted by each entry's text form so that insertion order
 * does not affect equality. Its size is the largest entry size, and containment checks every
 * entry. substitute remaps each entry into a new unnamed union. findEntryForType and
 * findEntryForOffset pick the entry that matches a type, the second at an offset inside
 * memory-layout entries; findEntryForOffset throws when none matches.
 */
package obrilia;

import java.util.Comparator;

import javax.annotation.Nullable;

/**
 * A union of typed entries.
 */
public final class UnionType extends NamedType {

    private static final Log LOG = Log.get(UnionType.class);

    private final UnionEntryList entries;
    
    /**
     * Sorting by text gives a fixed order: <T1,null> sorts before <T2,null>, so unions built from
     * the same entries in either order compare equal.
     */
    private static final Comparator ORDER = Comparator.comparing(UnionEntry::toString);

    public UnionType(UnionEntryList entries) {
        this.entries = entries;
        // The list passed in is sorted in place and kept, not copied.
        this.entries.sort(ORDER);
    }

    public UnionType(String name, UnionEntry... entries) {
        this(toEntryList(entries));
        setName(name);
    }

    public UnionEntryList getEntries() {
        return entries;
    }

    @Override
    public String toString() {
        return "union(" + entries + ')';
    }

    @Override
    public OriginType substitute(TypeRemapper remapper) {
        UnionEntryList newEntries = new UnionEntryList();
        for (int i = 0; i < entries.size(); i++) {
            newEntries.add(entries.get(i).remap(remapper));
        }
        return new UnionType(newEntries);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UnionType)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        UnionType other = (UnionType) o;

        if (!entries.equals(other.entries)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 29 * result + entries.hashCode();
        return result;
    }

    @Override
    protected boolean containsType(OriginType type, TypeLookup lookup) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).getType().contains(type, lookup)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public int sizeOf(TypeLookup lookup) {
        // Starts at -1, so a union with no entries reports size -1.
        int size = -1;
        for (int i = 0; i < entries.size(); i++) {
            size = Math.max(size, entries.get(i).getType().sizeOf(lookup));
        }
        return size;
    }

    @Nullable
    public UnionEntry findEntryForType(OriginType type) {
        for (int i = 0; i < entries.size(); i++) {
            UnionEntry entry = entries.get(i);
            OriginType entryType = entry.getType();

            // Each entry gets three tests and the first match wins: equivalence, a pointer to a
            // memory layout whose offset-0 field matches the other pointee, or a memory layout
            // entry whose offset-0 field matches.
            if (TypeUtils.isEquivalent(entryType, type)) {
                return entry;
            }

            if (entryType instanceof PointerType && type instanceof PointerType) {
                PointerType entryPointer = (PointerType) entryType;
                PointerType pointer = (PointerType) type;

                if (pointsToType(entryPointer.getPointee(), pointer.getPointee())) {
                    return entry;
                }
            }

            if (entryType instanceof MemoryType) {
                StructField field = ((MemoryType) entryType).findFieldAtOffset(0);
                if (field != null && TypeUtils.isEquivalent(field.getType(), type)) {
                    return entry;
                }
            }
        }

        return null;
    }

    private boolean pointsToType(OriginType first, OriginType second) {
        if (first instanceof MemoryType) {
            StructField field = ((MemoryType) first).findFieldAtOffset(0);
            if (field != null && TypeUtils.isEquivalent(field.getType(), second)) {
                return true;
            }
        }
        return false;
    }

    public UnionEntry findEntryForOffset(OriginType type, int offset, TypeLookup lookup) {
        // At offset 0 the direct type match is tried first, so a type equivalent to a whole entry
        // is returned without searching inside layouts.
        if (offset == 0) {
            UnionEntry entry = findEntryForType(type);
            if (entry != null) {
                return entry;
            }
        }

        for (int i = 0; i < entries.size(); i++) {
            UnionEntry entry = entries.get(i);
            OriginType entryType = entry.getType();

            // A type variable entry is resolved so that its layout can be searched; every entry
            // must resolve to a MemoryType, or the search throws.
            if (entryType instanceof TypeVariable) {
                entryType = ((TypeVariable) entryType).resolve(lookup);
            }

            if (!(entryType instanceof MemoryType)) {
                throw new RuntimeException("Failed to find field for offset " + offset + " in " + this + " because the resolved type of " + entry + " is not a memory type but " + entryType + ".");
            }

            if (((MemoryType) entryType).hasTypeAt(type, offset)) {
                return entry;
            }
        }

        // Reached when no entry holds the type at that offset.
        throw new RuntimeException("assertion error");
    }

    private static UnionEntryList toEntryList(UnionEntry[] entries) {
        UnionEntryList list = new UnionEntryList();
        for (UnionEntry entry : entries) {
            list.add(entry);
        }
        return list;
    }

}
