package obrilia;

import java.util.Map;
import java.util.Set;

/**
 * Specifies two type indices that must always have the same type.
 */
public final class TraitEqual extends Trait {
    private final int m_first;
    private final int m_second;

    /**
     * Constructs the trait.
     *
     * @param first the first index
     * @param second the second index
     */
    public TraitEqual(int first, int second) {
        // Storing the smaller index first makes the trait symmetric, so TraitEqual(5, 2) and
        // TraitEqual(2, 5) are equal, hash alike and print as trait_equal(T2, T5).
        m_first = Math.min(first, second);
        m_second = Math.max(first, second);
    }

    /**
     * Returns the first index.
     *
     * @return the first index
     */
    public int getFirst() {
        return m_first;
    }

    /**
     * Returns the second index.
     *
     * @return the second index
     */
    public int getSecond() {
        return m_second;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TraitEqual)) {
            return false;
        }
        TraitEqual otherEqual = (TraitEqual) other;
        if (m_first != otherEqual.m_first) {
            return false;
        }
        if (m_second != otherEqual.m_second) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return m_first * 29 + m_second;
    }

    @Override
    public String toString() {
        return "trait_equal(T" + m_first + ", T" + m_second + ')';
    }

    @Override
    public void collectIndices(Set<Integer> collect) {
        collect.add(m_first);
        collect.add(m_second);
    }

    @Override
    public void addConstraints(Map<Integer, Set<Expression>> constraints) {
        // do nothing
    }

    @Override
    public boolean usesIndex(int index) {
        return m_first == index || m_second == index;
    }

    @Override
    public boolean definesIndex(int index) {
        // Only the larger index counts as defined by this trait, though both count as used.
        return m_second == index;
    }

    @Override
    public void remap(Map<Integer, Integer> replacements, Set<Trait> traits) {
        // Going through the constructor puts the pair back in order, since remapping can reverse
        // which index is smaller.
        traits.add(new TraitEqual(replacements.get(m_first), replacements.get(m_second)));
    }
}
