/*
 * Interval of long positions given by start and count, with an inclusive end and an exclusive
 * limit, plus a mutable data payload that equality, hashing and ordering ignore. It offers
 * containment, overlap length, adjacency, intersection, union, shifting and the remainders left
 * and right of another range. A zero-count range never overlaps or adjoins anything, and
 * operations with no result return the shared EMPTY; split uses a RangeIndex to strip the parts
 * indexed ranges cover.
 */
package obrilia;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A range of integers from [start..start+count-1]
 */
public class Range implements Comparable {

    /**
     * split tests results against this instance with !=, so only this object counts as empty
     * there; its end is -2.
     */
    public static final Range EMPTY = new Range(-1, 0);

    private final long start;
    private final long count;

    public Object data;

    public Range(final Range other) {
        this(other, null);
    }

    public Range(final Range other, final Object data) {
        assert other != null;
        start = other.getStart();
        count = other.getCount();
        assert count >= 0;
        this.data = data;
    }

    public Range(long start, long count) {
        this(start, count, null);
    }

    public Range(long start, long count, final Object data) {
        assert count >= 0;
        this.start = start;
        this.count = count;
        this.data = data;
    }

    public long getStart() {
        return start;
    }

    public long getCount() {
        return count;
    }

    public long getEnd() {
        return getStart() + getCount() - 1;
    }

    /**
     * @return (first non-contained position) == getStart()+getCount()
     */
    public long getLimit() {
        return getStart() + getCount();
    }

    /**
     * pos==getEnd() because inclusive range...
     */
    public boolean contains(long pos) {
        return getCount() != 0 && pos >= getStart() && pos <= getEnd();
    }

    /**
     * Equal ranges always cover each other; otherwise an empty this covers nothing, and a
     * non-empty this covers every empty r. E.g. 10..19 covers 12..15.
     */
    public boolean covers(Range r) {
        assert r != null;
        if (equals(r)) return true;
        if (getCount() == 0) return false;
        if (r.getCount() == 0) return true;
        return getStart() <= r.getStart() && getEnd() >= r.getEnd();
    }

    public boolean overlaps(Range r) {
        return overlapLength(r) > 0;
    }

    /**
     * @return : 0 no overlap, > 0 overlapping
     */
    public long overlapLength(Range r) {
        // E.g. 10..19 and 15..24: min end 19 minus max start 15 plus 1 gives 5; disjoint ranges
        // give a negative difference, clamped to 0.
        return getCount() == 0 || r.getCount() == 0
                ? 0
                : Math.max(0, Math.min(getEnd(), r.getEnd()) - Math.max(getStart(), r.getStart()) + 1);
    }

    /**
     * NOTE: overlap => !isAdjacent
     */
    public boolean isAdjacent(Range r) {
        assert r != null;
        if (getCount() == 0 || r.getCount() == 0) return false;
        // E.g. 10..19 and 20..29: max start 20 equals min end 19 plus 1; overlapping ranges have
        // max start at most min end, so they fail this test.
        return Math.max(getStart(), r.getStart()) == Math.min(getEnd(), r.getEnd()) + 1;
    }

    public Range intersect(Range r) {
        assert r != null;
        if (!overlaps(r)) return EMPTY;
        final long start2 = Math.max(getStart(), r.getStart());
        final long end2 = Math.min(getEnd(), r.getEnd());
        // The result carries no data. E.g. 10..19 with 15..24 gives start 15, count 5.
        return new Range(start2, end2 - start2 + 1);
    }

    /**
     * @return ((this-r) after intersection with r) before(r)
     */
    public Range leftRemainder(Range r) {
        assert r != null;
        // Non-empty only when the ranges overlap and this starts first, e.g. 10..19 minus 15..24
        // leaves start 10, count 5; a this lying wholly before r still yields EMPTY.
        if (overlaps(r) && getStart() < r.getStart()) {
            long start2 = getStart();
            long count2 = r.getStart() - start2;
            return new Range(start2, count2, data);
        }
        return EMPTY;
    }

    /**
     * @return ((this-r) after intersection with r) after(r)
     */
    public Range rightRemainder(Range r) {
        assert r != null;
        // E.g. 10..29 minus 15..19 leaves start 20 (r's limit) and count 30 - 20 = 10.
        if (overlaps(r) && getEnd() > r.getEnd()) {
            long start2 = r.getLimit();
            long count2 = getLimit() - start2;
            return new Range(start2, count2, data);
        }
        return EMPTY;
    }

    public String toString() {
        return String.format("{pp=[%d-%d], start = %d/=0x%x , count = %d}", start, getEnd(), start, start, count);
    }

    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final Range range = (Range) o;
        if (count != range.count) return false;
        if (start != range.start) return false;
        return true;
    }

    public int hashCode() {
        int result = (int) (start ^ (start >>> 32));
        result = 31 * result + (int) (count ^ (count >>> 32));
        return result;
    }

    public int compareByStart(@Nonnull final Range comp2) {
        if (this.start < comp2.start) return -1;
        if (this.start > comp2.start) return 1;
        if (this.count < comp2.count) return -1;
        if (this.count > comp2.count) return 1;
        return 0;
    }


    public static List splitAll(List ranges, RangeIndex index) {
        List result = new ArrayList();
        for (Range r : (List<Range>) ranges) {
            result.addAll(r.split(index));
        }
        return result;
    }

    /**
     * Breaks this range into the sub-ranges that are not covered
     * by any range of the index.
     */
    public List split(RangeIndex index) {
        List result = new ArrayList();
        // Scans positions one by one until the index returns a range holding one, then recurses on
        // the parts of this left and right of that hit, which keep this.data. E.g. 0..9 against an
        // index holding 3..4 misses 0..2, hits at 3 and returns [0..2, 5..9]; with no hit, this
        // itself is the only element.
        for (long i = start; i <= getEnd(); i++) {
            Range upper = index.find(i);
            if (upper != null) {
                Range left = leftRemainder(upper);
                Range right = rightRemainder(upper);
                if (left != EMPTY) {
                    result.addAll(left.split(index));
                }
                if (right != EMPTY) {
                    result.addAll(right.split(index));
                }
                return result;
            }
        }
        result.add(this);
        return result;
    }


    /**
     * Constructs a range as the union of this and r.
     * Requires that this and r are overlapping or adjacent.
     * The new range keeps the data object of this range.
     */

    public Range union(Range r) {
        assert r != null;
        assert overlaps(r) || isAdjacent(r);
        // The result spans the lower start to the higher limit, e.g. 10..19 with 20..29 gives
        // start 10, count 20.
        long start2 = Math.min(getStart(), r.getStart());
        long limit2 = Math.max(getLimit(), r.getLimit());
        return new Range(start2, limit2 - start2, this.data);
    }

    /**
     * @return: a new Range with a start of the given offset added.
     */
    public Range shiftBy(long delta) {
        return new Range(start + delta, count, data);
    }

    @Override
    public int compareTo(@Nonnull Object o) {
        // Non-Range arguments fail the cast; the ordering agrees with equals since both use only
        // start and count.
        return compareByStart((Range)o);
    }
}
