/*
 * A hash key that groups terms sharing one expression and two long values, used to collect
 * ShiftBits children when a sum is simplified. equals and hashCode compare the term and both longs
 * but never the owner, so keys built by different sums can be equal.
 */
package obrilia;

class RangeKey {
    private final Expression2 term;
    private final long lowerBound;
    private final long upperBound;
    final SumOperation owner;

    RangeKey(final SumOperation owner, final Expression2 term, final long lowerBound, final long upperBound) {
        this.owner = owner;
        this.term = term;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RangeKey RangeKey = (RangeKey) o;

        if (lowerBound != RangeKey.lowerBound) return false;
        if (upperBound != RangeKey.upperBound) return false;
        // A null term equals only another null term; otherwise the term's own equals decides.
        return term != null ? term.equals(RangeKey.term) : RangeKey.term == null;
    }

    @Override
    public int hashCode() {
        int result = term != null ? term.hashCode() : 0;
        // Folds the 64-bit bound into 32 bits by XOR-ing its high half into its low half.
        result = 31 * result + (int) (lowerBound ^ (lowerBound >>> 32));
        result = 31 * result + (int) (upperBound ^ (upperBound >>> 32));
        return result;
    }
}
