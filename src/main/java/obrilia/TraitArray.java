/*
 * Ties a type index to a pointer to an ArrayType, which is built from an empty memory layout of
 * the given size and the offset. addConstraints adds that pointer to the index's constraint set.
 * remap copies the trait under the new index into a result set. Equality over all three numbers
 * lets sets drop duplicate traits.
 */
package obrilia;

import java.util.Map;
import java.util.Set;

public final class TraitArray extends Trait {

    private final int typeIndex;

    private final int size;

    private final int offset;

    public TraitArray(int typeIndex, int size, int offset) {
        this.typeIndex = typeIndex;
        this.size = size;
        this.offset = offset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TraitArray)) {
            return false;
        }

        TraitArray other = (TraitArray) o;

        if (typeIndex != other.typeIndex) {
            return false;
        }
        if (size != other.size) {
            return false;
        }
        if (offset != other.offset) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = typeIndex;
        result = 29 * result + size;
        result = 29 * result + offset;
        return result;
    }

    @Override
    public String toString() {
        return "trait_array(T" + typeIndex + ", " + size + ", " + offset + ')';
    }

    @Override
    public void collectIndices(Set indices) {
        indices.add(typeIndex);
    }

    /**
     * The map must already hold a set under typeIndex; otherwise get returns null and the add
     * fails.
     */
    @Override
    public void addConstraints(Map constraints) {
        MemoryType memory = new MemoryType(size, new FieldList());
        ((Set) constraints.get(typeIndex)).add(new PointerType(new ArrayType(memory, offset)));
    }

    @Override
    public boolean usesIndex(int index) {
        return typeIndex == index;
    }

    @Override
    public boolean definesIndex(int index) {
        return typeIndex == index;
    }

    @Override
    public void remap(Map indexMap, Set result) {
        // Every index used must be a key of the map, since its value is unboxed at once.
        result.add(new TraitArray(((Integer) indexMap.get(typeIndex)).intValue(), size, offset));
    }

}
