/*
 * Records that type variable m_index must hold a pointer to a dynamic array whose backing memory
 * has size m_size and no fields, with m_element as the element expression. Value equality and
 * hashing let identical traits collapse into one entry of a set, and remap rebuilds the trait
 * under new index numbers while keeping the size and element as they are.
 */
package obrilia;

import java.util.Map;
import java.util.Set;

public final class TraitDynArray extends Trait {
    private final int m_index;
    private final int m_size;
    private final Expression2 m_element;

    public TraitDynArray(int index, int size, Expression2 element) {
        m_index = index;
        m_size = size;
        m_element = element;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TraitDynArray)) {
            return false;
        }
        TraitDynArray otherTraitDynArray = (TraitDynArray) other;
        if (m_index != otherTraitDynArray.m_index) {
            return false;
        }
        if (m_size != otherTraitDynArray.m_size) {
            return false;
        }
        if (!m_element.equals(otherTraitDynArray.m_element)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For index 3 and size 8 this starts at 29 * 3 + 8 = 95 before the element's hash is
        // folded in.
        int result = 29 * m_index + m_size;
        result = 29 * result + m_element.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "trait_dynarray(T" + m_index + ", " + m_size + ", " + m_element + ')';
    }

    @Override
    public void collectIndices(Set<Integer> indices) {
        indices.add(m_index);
    }

    @Override
    public void addConstraints(Map<Integer, Set<Expression>> constraints) {
        MemoryType memory = new MemoryType(m_size, new FieldList());
        constraints.get(m_index).add(new PointerType(new DynArrayType(memory, m_element)));
    }

    @Override
    public boolean usesIndex(int index) {
        return m_index == index;
    }

    @Override
    public boolean definesIndex(int index) {
        return m_index == index;
    }

    @Override
    public void remap(Map<Integer, Integer> replacements, Set<Trait> traits) {
        traits.add(new TraitDynArray(replacements.get(m_index), m_size, m_element));
    }
}
