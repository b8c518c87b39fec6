package obrilia;

import java.util.Comparator;

/** Puts the most attractive pattern first in a list. */
class RewriteOrderComparator implements Comparator {
    public int compareByStart(ForPattern a, ForPattern b) {
        // Subtracting ids orders patterns by start block, lowest first; this assumes small
        // non-negative ids.
        return a.blockId - b.blockId; // lesser id first
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByStart((ForPattern)o1, (ForPattern)o2);
    }
}
