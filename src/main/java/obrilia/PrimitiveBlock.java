/*
 * Holds one basic block: a fixed id and start address, successor block ids, and its offset and
 * size in the source text, filled in as lines are assigned.
 */
package obrilia;

import java.util.SortedSet;
import java.util.TreeSet;

public class PrimitiveBlock {
    public final int id;
    public final CodeAddress startAddress;
    /**
     * Sorted, so reachability searches visit successor ids in ascending order.
     */
    public final SortedSet successors; // By block ID
    public boolean hasLines;
    public int textOffset;
    public int textSize;
    public InsnStats lines;

    public PrimitiveBlock(int id, CodeAddress startAddress) {
        this.successors = new TreeSet();
        this.lines = new InsnStats();

        this.id = id;
        this.startAddress = startAddress;
        // Line stats start with a jump count of one.
        lines.jumpCount = 1;
    }

    @Override
    public String toString() {
        return "PrimitiveBlock{id=" + id + ", startAddress=" + startAddress + ", textOffset=" + textOffset + ", textSize=" + textSize + '}';
    }
}
