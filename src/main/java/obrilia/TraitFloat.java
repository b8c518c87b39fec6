package obrilia;

import java.util.Map;
import java.util.Set;

/**
 * Specifies that the type index refers to a floating point type.
 */
public final class TraitFloat extends Trait {
    private final int m_index;
    private final int m_value;

    /**
     * Constructs a float trait.
     *
     * @param index the index with the constraint
     * @param value the floating point size
     */
    public TraitFloat(int index, int value) {
        m_index = index;
        m_value = value;
    }

    /**
     * Returns the index for this trait.
     *
     * @return the index
     */
    public int getIndex() {
        return m_index;
    }

    /**
     * Returns the value of the constraint.
     *
     * @return the size
     */
    public int getValue() {
        return m_value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TraitFloat)) {
            return false;
        }
        TraitFloat otherFloat = (TraitFloat) other;
        if (m_value != otherFloat.m_value) {
            return false;
        }
        if (m_index != otherFloat.m_index) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // For index 3 and size 8 this gives 3 * 29 + 8 = 95; different traits may share a hash,
        // and equals tells them apart.
        return m_index * 29 + m_value;
    }

    @Override
    public String toString() {
        return "trait_float(T" + m_index + ", " + m_value + ')';
    }

    @Override
    public void collectIndices(Set<Integer> indices) {
        indices.add(m_index);
    }

    @Override
    public void addConstraints(Map<Integer, Set<Expression>> constraints) {
        // The map must already hold a set for m_index, or get returns null and add throws.
        constraints.get(m_index).add(new FloatType(m_value));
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
        // The size stays; only the index is renumbered. Every index needs a replacement, or
        // unboxing the null result throws.
        traits.add(new TraitFloat(replacements.get(m_index), m_value));
    }
}
