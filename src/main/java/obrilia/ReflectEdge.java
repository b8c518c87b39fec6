package obrilia;

/**
 * A block that only jumps on: control reaching block from goes straight to block to.
 */
public class ReflectEdge {
    public final int from;
    public final int to;

    public ReflectEdge(int from, int to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public String toString() {
        return "L" + from + "->L" + to;
    }
}
