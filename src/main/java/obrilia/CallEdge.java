package obrilia;

import java.util.Objects;

/**
 * A call from the function at from to the function at to. Equal edges collapse in a set.
 */
public class CallEdge extends JumpPair {
    public CallEdge(CodeAddress from, CodeAddress to) {
        super(from, to);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallEdge other = (CallEdge) o;
        return from.equals(other.from) && to.equals(other.to);
    }

    @Override
    public int hashCode() {
        return Objects.hash(from, to);
    }

    @Override
    public String toString() {
        return from + " -> " + to;
    }
}
