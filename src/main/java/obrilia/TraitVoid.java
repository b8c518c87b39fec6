/*
 * Records that type variable m_index must be void by adding a VoidType to its constraint set; the
 * trait both uses and defines only that one index. Equality and the hash depend on the index
 * alone, and remap rebuilds the trait under the replacement index.
 */
package obrilia;

import java.util.Map;
import java.util.Set;

/**
 * Constrains type to be void.
 */
public final class TraitVoid extends Trait {
    private final int m_index;

    /**
     * Constructs the trait.
     *
     * @param index the index
     */
    public TraitVoid(int index) {
        m_index = index;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TraitVoid)) {
            return false;
        }
        TraitVoid otherTraitVoid = (TraitVoid) other;
        if (m_index != otherTraitVoid.m_index) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is the index itself, so traits for T7 and T8 hash to 7 and 8.
        return m_index;
    }

    @Override
    public void collectIndices(Set<Integer> collect) {
        collect.add(m_index);
    }

    @Override
    public void addConstraints(Map<Integer, Set<Expression>> constraints) {
        // A set for m_index must already exist in constraints, or the add throws.
        constraints.get(m_index).add(new VoidType());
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
        traits.add(new TraitVoid(replacements.get(m_index)));
    }

    @Override
    public String toString() {
        return "trait_void(T" + m_index + ')';
    }
}
