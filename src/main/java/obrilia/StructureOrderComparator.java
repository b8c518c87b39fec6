package obrilia;

import java.util.Comparator;

/** Puts the most attractive structure in a list first. */
class StructureOrderComparator implements Comparator {
    public int compareStructures(IfElsePattern a, IfElsePattern b) {
        boolean degenA = a.isDegenerate();
        boolean degenB = b.isDegenerate();
        if (degenA != degenB) {
            // A non-degenerate pattern sorts first. Then more ifs sort first, then the lower start
            // block id, then the lower join block id.
            return degenA ?
                    1 :  // b is not "degen" - prefer it
                    -1;  // a is not "degen" - prefer it
        }
        // prefer a structure with more ifs.
        int ifCountA = a.ifBlocks.size();
        int ifCountB = b.ifBlocks.size();
        if (ifCountA > ifCountB) {
            return -1; // A has more ifs
        } else if (ifCountA < ifCountB) {
            return 1; // B has more ifs, put it first in the list
        }
        // Then order by start, then by join.
        int dist = a.startBlockId - b.startBlockId;
        if (dist == 0) {
            dist = a.joinBlockId - b.joinBlockId;
        }
        return dist;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareStructures((IfElsePattern)o1, (IfElsePattern)o2);
    }

}
