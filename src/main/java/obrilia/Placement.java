/*
 * Pairs a branch with its basic block and owning InductionInfo, and compares that block against
 * edge blocks through BasicBlock2.compare.
 */
package obrilia;

import java.util.List;

final class Placement {
    final Branch symbol;
    final BasicBlock2 section;
    final InductionInfo owner;

    Placement(InductionInfo owner, Branch symbol, BasicBlock2 basicBlock) {
        this.owner = owner;
        this.symbol = symbol;
        this.section = basicBlock;
    }

    @Override
    public String toString() {
        return symbol + " in " + section;
    }

    /**
     * True when every source block compares strictly greater; an empty list gives true.
     */
    public boolean precedesAll(List<EdgeRef> sources) {
        for (EdgeRef edge : sources) {
            BasicBlock2 section2 = edge.block;
            if (section2.compare(section) <= 0) return false;
        }
        return true;
    }

    /**
     * True when no user block compares greater, so equal blocks pass; an empty list gives true.
     */
    public boolean followsAll(List<EdgeRef> users) {
        for (EdgeRef userRef : users) {
            if (userRef.block.compare(section) > 0) return false;
        }
        return true;
    }
}
