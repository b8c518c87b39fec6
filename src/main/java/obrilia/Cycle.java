package obrilia;

import java.util.List;

/**
 * A cycle of node ids, starting at its smallest id; two cycles over the same ids in the same order
 * are equal.
 */
public class Cycle {
    public final List<Integer> members;

    public Cycle(List<Integer> members) {
        this.members = members;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Cycle && members.equals(((Cycle) o).members);
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }

    @Override
    public String toString() {
        return "Cycle" + members;
    }
}
