/*
 * Binary tree node holding one Range and two children. verifyOrder recurses through the tree but
 * compares each node only with its direct children, throwing AssertionError when a left child
 * doesn't start before it or a right child after it; the checks run only when assertions are
 * enabled for RangeIndex.
 */
package obrilia;

class RangeNode {
    final Range range;
    RangeNode left;
    RangeNode right;

    RangeNode(Range range) {
        this.range = range;
    }

    private static final boolean assertionsOff = !RangeIndex.class.desiredAssertionStatus();


    final void verifyOrder() {
        if (left != null) {
            if (!assertionsOff) {
                if (!(left.range.getStart() < range.getStart()))
                    throw new AssertionError("left " + left.range + " does not start before " + range);
            }
            left.verifyOrder();
        }
        if (right != null) {
            if (!assertionsOff) {
                if (!(right.range.getStart() > range.getStart()))
                    throw new AssertionError("right " + right.range + " does not start after " + range);
            }
            right.verifyOrder();
        }
    }

} //class RangeNode
