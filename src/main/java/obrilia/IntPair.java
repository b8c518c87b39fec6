/*
 * Immutable pair of ints with value equality, ordered by first and then second; NONE and any pair
 * whose first is -1 print as an empty string.
 */
package obrilia;

import javax.annotation.Nonnull;

public class IntPair implements Comparable {

    public static final IntPair NONE = new IntPair(-1, -1);

    public final int first, second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IntPair intPair = (IntPair) o;
        return first == intPair.first &&
                second == intPair.second;
    }

    @Override
    public int hashCode() {
        // For example, (1,2) hashes to 31 + 2 = 33.
        return 31 * first + second;
    }

    @Override
    public String toString() {
        if(first==-1)
            return "";

        return String.format("[%d,%d]", first, second);
    }

    /**
     * Orders by first, then by second, so [1,9] sorts before [2,0].
     */
    public int compareWith(@Nonnull IntPair o) {
        if (first != o.first)
            return Integer.compare(first, o.first);
        return Integer.compare(second, o.second);
    }

    @Override
    public int compareTo(@Nonnull Object o) {
        // The cast throws ClassCastException for an argument that is not an IntPair.
        return compareWith((IntPair) o);
    }
}
