/*
 * Records that type variable m_index must point to a memory block of size m_size with no known
 * fields, by adding that pointer type in addConstraints. Equality and hashing use both values, and
 * remap carries the size over to the replaced index.
 */
package obrilia;

import java.util.Map;
import java.util.Set;

/**
 * Specifies that the type index refers to a pointer to memory of a known size.
 */
public final class TraitMemSize extends Trait {
    private final int m_index;
    private final int m_size;

    /**
     * Constructs the trait.
     *
     * @param index the index
     * @param size the size
     */
    public TraitMemSize(int index, int size) {
        m_index = index;
        m_size = size;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TraitMemSize)) {
            return false;
        }
        TraitMemSize otherTraitMemSize = (TraitMemSize) other;
        if (m_size != otherTraitMemSize.m_size) {
            return false;
        }
        if (m_index != otherTraitMemSize.m_index) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For index 5 and size 16 the hash is 5 * 29 + 16 = 161.
        return m_index * 29 + m_size;
    }

    @Override
    public String toString() {
        return "trait_memsize(T" + m_index + ", " + m_size + ')';
    }

    @Override
    public void collectIndices(Set<Integer> indices) {
        indices.add(m_index);
    }

    @Override
    public void addConstraints(Map<Integer, Set<Expression>> constraints) {
        FieldList fields = new FieldList();
        // The field list stays empty, whereas TraitMem supplies a field with size 0. constraints
        // must already hold a set for m_index.
        constraints.get(m_index).add(new PointerType(new MemoryType(m_size, fields)));
    }

    @Override
    public boolean usesIndex(int index) {
        return (m_index == index);
    }

    @Override
    public boolean definesIndex(int index) {
        return (m_index == index);
    }

    @Override
    public void remap(Map<Integer, Integer> replacements, Set<Trait> traits) {
        // replacements must contain m_index, since its value is unboxed to int.
        traits.add(new TraitMemSize(replacements.get(m_index), m_size));
    }
}
