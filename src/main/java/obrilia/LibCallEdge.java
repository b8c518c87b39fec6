package obrilia;

/**
 * A call from the code at from to the library function called name.
 */
public class LibCallEdge {
    public final CodeAddress from;
    public final String name;

    public LibCallEdge(CodeAddress from, String name) {
        this.from = from;
        this.name = name;
    }

    @Override
    public String toString() {
        return from + " -> " + name;
    }
}
