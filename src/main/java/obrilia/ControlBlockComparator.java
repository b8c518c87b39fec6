/*
 * Orders loop patterns so that loops of a higher-ranked kind come first; for equal kinds, the
 * shorter chain comes first, and then the chain whose first block id is lower. Head- and
 * tail-controlled loops therefore sort to the front and infinite loops to the back.
 */
package obrilia;

import java.util.Comparator;

/**
 * The loop priority ordering.
 */
class ControlBlockComparator implements Comparator {

    public int compareLoops(LoopPattern l1, LoopPattern l2) {
        LoopType2 k1 = l1.getLoopType();
        LoopType2 k2 = l2.getLoopType();

        int r1 = rankKind(k1);
        int r2 = rankKind(k2);

        if (r1 > r2) return -1;
        if (r1 < r2) return 1;

        if (l1.chain.size() < l2.chain.size()) return -1;
        if (l1.chain.size() > l2.chain.size()) return 1;

        // For example, chains starting at blocks 3 and 7 give 3 - 7 = -4, so the loop starting at
        // 3 sorts first.
        return ((Integer) l1.chain.first()).intValue() - ((Integer) l2.chain.first()).intValue();
    }

    private int rankKind(LoopType2 k1) {
        switch (k1) {
            case InfiniteLoop:
                return -1;
            case JumpsInChain:
                return 0;
            case MultipleEntryBlocks:
                return 1;
            case MultipleExitTargetsInOneBlock:
                return 2;
            case MultipleExitTargets:
                return 3;
            case Linear:
                return 4;
            case HeadControlled:
            case TailControlled:
                return 5;
        }

        // Reached only for a kind that no case above lists.
        throw new RuntimeException();
    }

    @Override
    public int compare(Object o, Object o1) {
        return compareLoops((LoopPattern) o, (LoopPattern) o1);
    }
}
