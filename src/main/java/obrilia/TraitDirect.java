/*
 * Binds a type index directly to one given type. addConstraints adds that type to the index's
 * constraint set, and remap copies the trait under the mapped index with the same type. Equality
 * and hashing use both fields, so equal traits collapse in sets.
 */
package obrilia;

import java.util.Map;
import java.util.Set;

public final class TraitDirect extends Trait {

    private final int typeIndex;

    private final OriginType type;

    public TraitDirect(int typeIndex, OriginType type) {
        this.typeIndex = typeIndex;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            TraitDirect other = (TraitDirect) o;
            if (typeIndex != other.typeIndex) {
                return false;
            }
            // A null type is allowed and equals only another null type.
            if (type != null ? !type.equals(other.type) : other.type != null) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = typeIndex;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    @Override
    public void collectIndices(Set indices) {
        indices.add(typeIndex);
    }

    /**
     * Needs a set already stored under typeIndex in the map.
     */
    @Override
    public void addConstraints(Map constraints) {
        ((Set) constraints.get(typeIndex)).add(type);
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
        // The mapped index must be present, as its Integer value is unboxed at once.
        result.add(new TraitDirect(((Integer) indexMap.get(typeIndex)).intValue(), type));
    }

    @Override
    public String toString() {
        return "trait_direct(T" + typeIndex + ", " + type + ")";
    }

}
