/*
 * Records that type variable m_index must point to memory holding, at offset m_offset, a field
 * whose type is variable m_ref. Both indices count as used, but only m_index is defined by the
 * trait, and remap maps both indices while the offset stays fixed.
 */
package obrilia;

import java.util.Map;
import java.util.Set;

public final class TraitMem extends Trait {
    private final int m_index;
    private final int m_ref;
    private final int m_offset;

    public TraitMem(int index, int ref, int offset) {
        m_index = index;
        m_ref = ref;
        m_offset = offset;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TraitMem)) {
            return false;
        }
        TraitMem otherTraitMem = (TraitMem) other;
        if (m_ref != otherTraitMem.m_ref) {
            return false;
        }
        if (m_offset != otherTraitMem.m_offset) {
            return false;
        }
        if (m_index != otherTraitMem.m_index) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For ref 1, index 2 and offset 4 this gives 29 * (29 * 1 + 2) + 4 = 903.
        int result = m_ref;
        result = 29 * result + m_index;
        result = 29 * result + m_offset;
        return result;
    }

    @Override
    public String toString() {
        return "trait_mem(T" + m_index + ", T" + m_ref + ", " + m_offset + ')';
    }

    @Override
    public void collectIndices(Set<Integer> indices) {
        indices.add(m_ref);
        indices.add(m_index);
    }

    @Override
    public void addConstraints(Map<Integer, Set<Expression>> constraints) {
        FieldList fields = new FieldList();
        fields.add(new StructField(m_offset, new TypeVariable(m_ref)));
        // Unlike TraitMemSize, the memory size is 0 here and the only information carried is this
        // one field.
        constraints.get(m_index).add(new PointerType(new MemoryType(0, fields)));
    }

    @Override
    public boolean usesIndex(int index) {
        return (m_index == index) || (m_ref == index);
    }

    @Override
    public boolean definesIndex(int index) {
        return (m_index == index);
    }

    @Override
    public void remap(Map<Integer, Integer> replacements, Set<Trait> traits) {
        // replacements must map both m_index and m_ref, or unboxing the missing value to int
        // throws.
        traits.add(new TraitMem(replacements.get(m_index), replacements.get(m_ref), m_offset));
    }
}
