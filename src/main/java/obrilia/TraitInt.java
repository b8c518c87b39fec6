/*
 * Records that type variable m_index must be an integer type of the given signedness and size.
 * addConstraints adds an IntType built from those two values to that index's constraint set, and
 * remap copies the trait under a new index with the signedness and size unchanged. Getters expose
 * all three values.
 */
package obrilia;

import java.util.Map;
import java.util.Set;

public final class TraitInt extends Trait {
    private final int m_index;
    private final Signedness m_type;
    private final int m_size;

    public TraitInt(int index, Signedness type, int size) {
        m_index = index;
        m_type = type;
        m_size = size;
    }

    public int getIndex() {
        return m_index;
    }

    public Signedness getType() {
        return m_type;
    }

    public int getSize() {
        return m_size;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TraitInt)) {
            return false;
        }
        TraitInt otherTraitInt = (TraitInt) other;
        if (m_size != otherTraitInt.m_size) {
            return false;
        }
        if (m_index != otherTraitInt.m_index) {
            return false;
        }
        // Signedness values are compared by reference here.
        if (m_type != otherTraitInt.m_type) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = m_index;
        // m_type must be non-null. For index 2 and size 32 the result is 29 * (29 * 2 + h) + 32,
        // where h is the type's hash.
        result = 29 * result + m_type.hashCode();
        result = 29 * result + m_size;
        return result;
    }

    @Override
    public String toString() {
        return "trait_int(T" + m_index + ", " + m_type + ", " + m_size + ')';
    }

    @Override
    public void collectIndices(Set<Integer> indices) {
        indices.add(m_index);
    }

    @Override
    public void addConstraints(Map<Integer, Set<Expression>> constraints) {
        // constraints needs a set already present for m_index, otherwise get yields null and the
        // add throws.
        constraints.get(m_index).add(new IntType(m_type, m_size));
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
        traits.add(new TraitInt(replacements.get(m_index), m_type, m_size));
    }
}
