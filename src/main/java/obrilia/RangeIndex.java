package obrilia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * An index of ranges,
 * primary usecase is to answer the question "given an index i, is there an entry inside
 * the set that contains the position i?".
 */
public class RangeIndex {

    private final RangeNode root;

    public RangeIndex(final List ranges) {
        List temp = new ArrayList(ranges);
        // Sorting by start is required both for the overlap check, which compares neighbours only,
        // and for the balanced tree.
        Collections.sort(temp);
        validateNoOverlap(temp);
        this.root = buildTree(temp);
        if (this.root != null) this.root.verifyOrder();
    }

    private void validateNoOverlap(List ranges) {
        for (int i = 0; i < ranges.size() - 1; i++) {
            Range r = (Range) ranges.get(i);
            Range r2 = (Range) ranges.get(i + 1);
            // Ranges that only touch are allowed; any real overlap throws.
            if (r.overlaps(r2)) {
                throw new RuntimeException("Ranges " + r + " and " + r2 + " overlap.");
            }

        }
    }

    /**
     * @return: element in this tree that contains pos, or null
     */
    @Nullable
    public Range find(long index) {
        if (this.root == null) return null;
        RangeNode current = this.root;

        while (current != null) {

            // Empty ranges never contain anything, so the search passes over them.
            if (current.range.contains(index)) return current.range;

            // not found, traverse tree
            if (index < current.range.getStart()) {
                current = current.left;
            } else if (index < current.range.getLimit()) {
                // Reachable only for an empty range at this node whose start equals index.
                throw new RuntimeException("assertion error");
            } else {
                current = current.right;
            }
        }
        return null;
    }


    private RangeNode buildTree(List ranges) {
        if (ranges.isEmpty()) return null;
        // The middle element becomes the root of each subtree, so the tree has depth about
        // log2(n).
        int midIndex = ranges.size() / 2;
        RangeNode localRoot = new RangeNode((Range) ranges.get(midIndex));
        if (ranges.size() > 1) {
            localRoot.left = buildTree(ranges.subList(0, midIndex));
            localRoot.right = buildTree(ranges.subList(midIndex + 1, ranges.size()));
        }
        return localRoot;
    }
}
