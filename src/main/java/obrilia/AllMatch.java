/*
 * A childless atomic expression for which matchesSame accepts any other atomic expression; a
 * shallow copy returns the shared static instance rather than a new object.
 */
package obrilia;

public final class AllMatch extends AtomicExpr {
    public static AllMatch instance = new AllMatch();

    public AllMatch() {
        checkComplexity();
        setVoidSize();
    }

    @Override
    public String getAltDefaultSize() { return "ALL"; }

    @Override
    protected boolean matchesSame(final AtomicExpr other) { return true; }

    @Override
    public int hashCode() {
        // Fixed value, so every instance hashes alike; the class holds no state that could tell
        // instances apart.
        return 938457287;
    }

    /**
     * Returns the shared static instance.
     */
    @Override
    protected Expression2 copyShallow() { return instance; }
}
