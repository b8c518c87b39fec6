/*
 * Orders BoolOrPattern candidates so that JumpMergeTransform merges the first: patterns without an
 * interrupting jump come first, then more target uses, then lower start block id, then lower
 * target id.
 */
package obrilia;

import java.util.Comparator;

/** Puts the most attractive jump to merge in first in a list. */
class JumpOrderComparator implements Comparator {

    public int compareJumps(BoolOrPattern a, BoolOrPattern b) {
        boolean interruptsA = a.hasInterruptingJump();
        boolean interruptsB = b.hasInterruptingJump();
        if (interruptsA != interruptsB) {
            // When only b interrupts, -1 puts a first.
            return interruptsB ? -1 : 1;
        }
        int uiA = a.countTargetUses();
        int uiB = b.countTargetUses();
        if (uiA > uiB) {
            return -1;
        } else if (uiA < uiB) {
            return 1;
        }
        // Prefer earlier blocks.
        int startDist = a.startBlockId - b.startBlockId;
        if (startDist != 0) {
            return startDist;
        }
        // Order by target.
        return a.targetBlockId - b.targetBlockId;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareJumps((BoolOrPattern)o1, (BoolOrPattern)o2);
    }

}
